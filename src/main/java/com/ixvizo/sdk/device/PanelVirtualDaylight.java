/*
 * Models a virtual daylight panel with four fixed ButtonDayLight buttons numbered 0–3. They share
 * one localized name and message type 1, with contents 20–23 and rule instance ID 0.
 * dealSeifBusiness copies names and rule instance IDs from the stored detail JSON onto the
 * matching buttons and assigns the room's group number. It then re-serializes the list and saves
 * the device; no click listeners are wired. setRoom derives the mac from the stored opcode and the
 * room's group number.
 */
package com.ixvizo.sdk.device;

import com.google.gson.Gson;
import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.model.Button;
import com.ixvizo.sdk.model.ButtonDayLight;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Description:日光面板
 */

public class PanelVirtualDaylight extends PanelVirtual {

    private List<Button> buttons = new ArrayList<Button>();

    public PanelVirtualDaylight() {
        setProductClass((short) 0x3000);
        setProductSku((short) 8);

        ButtonDayLight buttonCanEnable1 = new ButtonDayLight();
        buttonCanEnable1.setButtonNo(0);
        buttonCanEnable1.setName(BLEApplication.getInstance().getString(R.string.daylight));
        // Display names are identical, while default names append 1 to 4 to tell the buttons
        // apart.
        buttonCanEnable1.setDefaultName(BLEApplication.getInstance().getString(R.string.daylight)+1);
        buttonCanEnable1.setMsgType(1);
        buttonCanEnable1.setContent(20);
        buttonCanEnable1.setRuleInstID(0);

        ButtonDayLight buttonCanEnable2 = new ButtonDayLight();
        buttonCanEnable2.setButtonNo(1);
        buttonCanEnable2.setName(BLEApplication.getInstance().getString(R.string.daylight));
        buttonCanEnable2.setDefaultName(BLEApplication.getInstance().getString(R.string.daylight)+2);
        buttonCanEnable2.setMsgType(1);
        buttonCanEnable2.setContent(21);
        buttonCanEnable2.setRuleInstID(0);


        ButtonDayLight buttonCanEnable3 = new ButtonDayLight();
        buttonCanEnable3.setButtonNo(2);
        buttonCanEnable3.setName(BLEApplication.getInstance().getString(R.string.daylight));
        buttonCanEnable3.setDefaultName(BLEApplication.getInstance().getString(R.string.daylight)+3);
        buttonCanEnable3.setMsgType(1);
        buttonCanEnable3.setContent(22);
        buttonCanEnable3.setRuleInstID(0);


        ButtonDayLight buttonCanEnable4 = new ButtonDayLight();
        buttonCanEnable4.setButtonNo(3);
        buttonCanEnable4.setName(BLEApplication.getInstance().getString(R.string.daylight));
        buttonCanEnable4.setDefaultName(BLEApplication.getInstance().getString(R.string.daylight)+4);
        buttonCanEnable4.setMsgType(1);
        buttonCanEnable4.setContent(23);
        buttonCanEnable4.setRuleInstID(0);

        buttons.add(buttonCanEnable1);
        buttons.add(buttonCanEnable2);
        buttons.add(buttonCanEnable3);
        buttons.add(buttonCanEnable4);
    }

    public void dealSeifBusiness() {
        //使用保存在内存中的数据 更新对象中的数据
        try {
            if(getDetailJson()!=null){
                JSONArray jsonArray = new JSONArray(getDetailJson());
                // Each fixed button is compared against every JSON entry by buttonNo. Entries
                // matching no fixed button are ignored, and a later duplicate overrides an earlier
                // one.
                for (int index = 0; index < buttons.size(); index++) {
                    for (int jsonIndex = 0; jsonIndex < jsonArray.length(); jsonIndex++) {
                        ButtonDayLight button = new Gson().fromJson(jsonArray.get(jsonIndex).toString(), ButtonDayLight.class);
                        if (button.getButtonNo() == buttons.get(index).getButtonNo()) {
                            //如果button 名为null，则直接返回
                            if(button.getName() == null){
                                // A matching entry with a null name ends the whole method. Buttons
                                // already processed keep their new values in memory, but the
                                // device name, detail JSON and database are not updated.
                                LogUtils.d("jas","button.getName()为null 直接return");
                                return;
                            }
                            buttons.get(index).setName(button.getName());
                            if (buttons.get(index) instanceof ButtonDayLight)
                                ((ButtonDayLight) buttons.get(index)).setRuleInstID(button.getRuleInstID());
                            // Without a room, the group number stays unchanged.
                            if (getRoom() != null) {
                                buttons.get(index).setGpNo(getRoom().getGpNo());
                            }
                        }
                    }
                }
            }

            //维护 name 标识
            if (getRoom() != null) {
                setDeviceName(getDefaultName() + getRoom().getRoomId());
            }

            //刷新内存中的数据
            setDetailJson(new Gson().toJson(getButtons()));
            DataBaseUtil.saveBleDevice(this, false, null);

        } catch (JSONException e) {
            // A JSONException skips the rename and the save; other runtime exceptions are not
            // caught here.
            e.printStackTrace();
        }
    }

    public String getDefaultName() {
        return "VirtualDayLightPanel";
    }

    public void setRoom(Room room) {
        super.setRoom(room);
        String opcode = (String) SPUtils.get("opcode", "");
        if (room != null) {
            // The mac is the opcode followed by the group number, right-padded with 'D' to 12
            // characters, so "AB127" becomes "AB127DDDDDDD".
            String mac = opcode + room.getGpNo();
            //对mac 的长度进行修正
            if (mac.length() < 12) {
                for (int i = mac.length(); i < 12; i++) {
                    mac = mac + "D";
                }
            }
            setMac(mac);
        }
    }

    /**
     * Returns the internal list, which dealSeifBusiness serializes directly.
     */
    public List<Button> getButtons() {
        return buttons;
    }
    public void setButtons(List<Button> buttons) {
        this.buttons = buttons;
    }
}
