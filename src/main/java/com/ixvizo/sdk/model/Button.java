/*
 * Models one button of a panel device: its number, names, message type, group, key ID, content and
 * an optional click listener. REFRESH_NAME renames the matching buttons in the owning panel's
 * list, rebuilds the panel's detail JSON from that list and persists the panel. SET_SCENE hands
 * the button to IftttManager wrapped as a trigger.
 */
package com.ixvizo.sdk.model;

import com.google.gson.Gson;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.Panel;
import com.ixvizo.sdk.device.PanelVirtual;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.manger.IftttManager;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;

import java.io.Serializable;

public class Button implements Serializable {
    /**
     * BUTTON_CLICK calls this; it is null until setOnClickListener runs.
     */
    public ClickListener listener;
    int buttonNo;
    String name;
    String defaultName;
    private int msgType;
    int gpNo;
    int keyId;
    int content;
    boolean isCommand;


    public interface ClickListener{
        void onClick();
    }
    /**
     * Throws NullPointerException if no listener has been set.
     */
    public void BUTTON_CLICK() {
        listener.onClick();
    }

    /**
     * Replaces IftttManager's current IFTTT with a new trigger that wraps this button.
     */
    public void SET_SCENE() {
        TriggerActionIfttt triggerActionIfttt=new TriggerActionIfttt();
        triggerActionIfttt.setButton(this);
        IftttManager.getInstance().setCurrentIfttts(triggerActionIfttt);
    }


    public void REFRESH_NAME(Panel panel,String name, IMsgCallBack callBack) {
        // Matches on button number, so every entry with this number is renamed, whether or not it
        // is this instance.
        for (int i = 0; i < panel.getButtons().size(); i++) {
            if (panel.getButtons().get(i).getButtonNo() == getButtonNo()) {
                panel.getButtons().get(i).setName(name);
            }
        }
        // The detail JSON is rebuilt from the whole button list, so this has to run after the
        // rename loop.
        panel.setDetailJson(new Gson().toJson(panel.getButtons()));
        DeviceManager.getInstance().setCurrentDevice(panel);
        LogUtils.d("Jas", "存储的新设备详情: " + panel.getDetailJson());
        if (panel instanceof PanelVirtual){
            if (panel.getRoom()==null){
                // 设备名 = 默认名 + opcode + 房间id
                Room roomById = DataBaseUtil.getRoomById(panel.getDeviceName().substring(panel.getDefaultName().length()+((String)SPUtils.get("opcode","")).length()));
                if (roomById!=null){
                    panel.setRoom(roomById);
                }
            }
        }
        DataBaseUtil.saveBleDevice(panel, true, null);
        DeviceManager.getInstance().updateBleListItem(panel);
        // Reports code 200 with null payloads once the panel is saved and the list item updated.
        if (callBack != null) {
            callBack.onSuccess(200, null, null);
        }
    }


    public void setOnClickListener(ClickListener listener){
        this.listener=listener;
    }
    public String getDefaultName() {
        return defaultName;
    }

    public int getGpNo() {
        return gpNo;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getName() {
        return name;
    }

    public int getContent() {
        return content;
    }

    public boolean isCommand() {
        return isCommand;
    }

    public void setButtonNo(int buttonNo) {
        this.buttonNo = buttonNo;
    }

    public void setCommand(boolean command) {
        isCommand = command;
    }

    public int getButtonNo() {
        return buttonNo;
    }

    public void setContent(int content) {
        this.content = content;
    }

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    public void setGpNo(int gpNo) {
        this.gpNo = gpNo;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getKeyId() {
        return keyId;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }
}
