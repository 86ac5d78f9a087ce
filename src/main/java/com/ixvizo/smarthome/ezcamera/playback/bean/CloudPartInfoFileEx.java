/*
 * Mutable holder that groups two CloudPartInfoFile entries with an hour label string and a boolean
 * "more" flag. It has only getters and setters, so each field starts as null or false until a
 * caller sets it.
 */
package com.ixvizo.smarthome.ezcamera.playback.bean;

import com.videogo.openapi.bean.resp.CloudPartInfoFile;

public class CloudPartInfoFileEx {
    private CloudPartInfoFile dataOne;
    private CloudPartInfoFile dataTwo;
    private String headHour;
    private boolean isMore;

    public CloudPartInfoFile getDataOne() {
        return dataOne;
    }

    public CloudPartInfoFile getDataTwo() {
        return dataTwo;
    }

    public String getHeadHour() {
        return headHour;
    }

    public boolean isMore() {
        return isMore;
    }

    public void setDataOne(CloudPartInfoFile dataOne) {
        this.dataOne = dataOne;
    }

    public void setDataTwo(CloudPartInfoFile dataTwo) {
        this.dataTwo = dataTwo;
    }

    public void setHeadHour(String headHour) {
        this.headHour = headHour;
    }

    public void setMore(boolean more) {
        isMore = more;
    }
}
