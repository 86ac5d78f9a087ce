package com.ixvizo.sdk.model;

import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BaseBLEDevice;
import com.ixvizo.sdk.device.BaseControlDevice;

import java.util.List;

/**
 * One pending transaction: who to call back, the device (or the devices that still have to ack),
 * and its timeout task.
 */
public class TransItem {
    public IMsgCallBack callback;
    public BaseBLEDevice dev;
    public Runnable myRunnable;
    public List<BaseControlDevice> devs;
    public boolean leRetry;
}
