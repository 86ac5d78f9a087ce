/*
 * Adds an IFTTT rule instance ID and an enabled flag to a panel button. Delete and enable/disable
 * requests go through PublicManager, scoped to AreaManager's current room. refreshRuleId stores a
 * new rule ID on the matching buttons and persists the panel the same way Button.REFRESH_NAME
 * does, but reports to no callback.
 */
package com.ixvizo.sdk.model;

import com.google.gson.Gson;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.Panel;
import com.ixvizo.sdk.device.PanelVirtual;
import com.ixvizo.sdk.manger.AreaManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.manger.PublicManager;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;

public class ButtonCanEnable extends Button {

    private int ruleInstID;
    private boolean enable;

    public void deleteItem(IMsgCallBack iMsgCallBack) {
        new PublicManager().SEND_DELETE_IFTTT(this, AreaManager.getInstance().getCurrentRoom(), iMsgCallBack);
    }


    /**
     * ison is passed straight through as the requested enable state.
     */
    public void enablediaableItem(boolean ison, IMsgCallBack iMsgCallBack) {
        new PublicManager().SEND_GROUP_ENABLE_DISABLE_IFTTT(this, AreaManager.getInstance().getCurrentRoom(), ison, iMsgCallBack);
    }

    public void refreshRuleId(Panel panel, int ruleInstID) {
        for (int i = 0; i < panel.getButtons().size(); i++) {
            // The matching entry is cast to ButtonCanEnable, so a plain Button with the same
            // number in the list throws ClassCastException.
            if (panel.getButtons().get(i).getButtonNo() == getButtonNo()) {
                ((ButtonCanEnable) panel.getButtons().get(i)).setRuleInstID(ruleInstID);
            }
        }
        panel.setDetailJson(new Gson().toJson(panel.getButtons()));
        DeviceManager.getInstance().setCurrentDevice(panel);
        LogUtils.d("Jas", "存储的新恒照度面板详情: " + panel.getDetailJson());

        if (panel instanceof PanelVirtual) {
            if (panel.getRoom() == null) {
                // 设备名 = 默认名 + opcode + 房间id
                Room roomById = DataBaseUtil.getRoomById(panel.getDeviceName().substring(panel.getDefaultName().length() + ((String) SPUtils.get("opcode", "")).length()));
                if (roomById != null) {
                    panel.setRoom(roomById);
                }
            }
        }
        DataBaseUtil.saveBleDevice(panel, true, null);
        DeviceManager.getInstance().updateBleListItem(panel);
    }

    public int getRuleInstID() {
        return ruleInstID;
    }

    public void setRuleInstID(int ruleInstID) {
        this.ruleInstID = ruleInstID;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
