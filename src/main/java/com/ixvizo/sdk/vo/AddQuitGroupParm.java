/*
 * A mutable parameter holder that pairs a BaseControlDevice with a group number, a join/quit flag
 * and an int isWindow value. It is built with the no-arg constructor and then filled through
 * setters. Nothing is validated.
 */
package com.ixvizo.sdk.vo;

import com.ixvizo.sdk.device.BaseControlDevice;

public class AddQuitGroupParm {
    private BaseControlDevice device;
    private int gpNo;
    private boolean joinGroup;
    private int isWindow;

    /**
     * Leaves device null, gpNo and isWindow at 0 and joinGroup false until the setters run.
     */
    public AddQuitGroupParm() {

    }

    public BaseControlDevice getDevice() {
        return device;
    }

    public int getGpNo() {
        return gpNo;
    }

    public int getIsWindow() {
        return isWindow;
    }

    public boolean isJoinGroup() {
        return joinGroup;
    }

    public void setDevice(BaseControlDevice device) {
        this.device = device;
    }

    public void setGpNo(int gpNo) {
        this.gpNo = gpNo;
    }

    public void setIsWindow(int isWindow) {
        this.isWindow = isWindow;
    }

    public void setJoinGroup(boolean joinGroup) {
        this.joinGroup = joinGroup;
    }
}
