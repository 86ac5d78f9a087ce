// Stand-in for the Ezviz SDK's CloudPartInfoFile: one recording as the playback list shows it
// (times as yyyyMMddHHmmss).
package com.videogo.openapi.bean.resp;

public class CloudPartInfoFile {
    private String startTime;
    private String endTime;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
