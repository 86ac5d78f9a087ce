package com.ixvizo.sdk.manger;

import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.model.DeviceIfttt;
import com.ixvizo.sdk.model.Ifttt;
import com.ixvizo.sdk.model.TriggerActionIfttt;
import com.ixvizo.sdk.util.SPUtils;

import java.util.List;

/**
 * Trigger-action rules: the one being edited, new rule instance ids, and the cleanup of rules and
 * device links left without a device.
 */
public class IftttManager {
    private static IftttManager iftttManager;
    private TriggerActionIfttt currentIfttts;

    public static synchronized IftttManager getInstance() {
        if (iftttManager == null) {
            iftttManager = new IftttManager();
        }
        return iftttManager;
    }

    public void setCurrentIfttts(TriggerActionIfttt triggerActionIfttt) {
        this.currentIfttts = triggerActionIfttt;
    }

    /** A new rule instance id (1..0x7FFF, kept in the preferences). */
    public synchronized short getRuleInstId() {
        int id = (int) SPUtils.get("rule_inst_id", 0) % 0x7FFF + 1;
        SPUtils.put("rule_inst_id", id);
        return (short) id;
    }

    /** The device was reset: its rule links go, and so do rules no device holds any more. */
    public void deleteDeviceIfttt(BaseControlDevice device) {
        DataBaseUtil.deleteDeviceIftttByDevice(device);
        checkEmptyIfttt();
    }

    /** Deletes rules that no device link refers to. */
    public void checkEmptyIfttt() {
        List<DeviceIfttt> links = DataBaseUtil.getBaseControlDeviceIftttList();
        for (Ifttt ifttt : DataBaseUtil.getIftttList()) {
            boolean used = false;
            for (DeviceIfttt link : links) {
                if (link.getRuleInstID() == ifttt.getRuleInstID()) {
                    used = true;
                    break;
                }
            }
            if (!used) {
                DataBaseUtil.deleteIftttByRuleInstId(ifttt.getRuleInstID());
            }
        }
    }

    /** Deletes device links whose device is no longer in the device list. */
    public void checkEmptyIftttDevice() {
        List<BaseControlDevice> devices = DeviceManager.getInstance().getBleList(true);
        for (DeviceIfttt link : DataBaseUtil.getBaseControlDeviceIftttList()) {
            boolean present = false;
            for (BaseControlDevice device : devices) {
                if (device.getShortID() == link.getDeviceShortId()) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                DataBaseUtil.deleteBaseControlDeviceIfttt(link);
            }
        }
    }
}
