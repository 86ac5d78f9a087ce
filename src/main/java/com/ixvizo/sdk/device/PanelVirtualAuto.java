/*
 * Models a virtual automation panel with four fixed ButtonCanEnable buttons: button 0 triggers a
 * scene with content 19, and buttons 1–3 carry other message types, with 2 created enabled and 3
 * disabled. dealSeifBusiness copies names and rule instance IDs from the stored detail JSON onto
 * the matching fixed buttons and wires button 0's click when a room is set. It then re-serializes
 * the list and saves the device. setRoom derives the mac from the stored opcode and the room's
 * group number.
 */
package com.ixvizo.sdk.device;

import com.google.gson.Gson;
import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.model.Button;
import com.ixvizo.sdk.model.ButtonCanEnable;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.util.DialogUtil;
import com.ixvizo.sdk.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Description:自动化面板
 */

public class PanelVirtualAuto extends PanelVirtual {

    /**
     * Holds only the fixed buttons; JSON entries whose buttonNo matches none of them are dropped
     * when dealSeifBusiness runs.
     */
    private List<Button> buttons = new ArrayList<Button>();

    public PanelVirtualAuto() {
        setProductClass((short) 6);
        setProductSku((short) 7);

        ButtonCanEnable buttonCanEnable1 = new ButtonCanEnable();
        buttonCanEnable1.setButtonNo(0);
        buttonCanEnable1.setName(BLEApplication.getInstance().getString(R.string.auto));
        buttonCanEnable1.setMsgType(0x030d);
        buttonCanEnable1.setDefaultName(BLEApplication.getInstance().getString(R.string.auto));
        buttonCanEnable1.setContent(19);

        ButtonCanEnable buttonCanEnable2 = new ButtonCanEnable();
        buttonCanEnable2.setButtonNo(1);
        buttonCanEnable2.setMsgType(0x0233);

        ButtonCanEnable buttonCanEnable3 = new ButtonCanEnable();
        buttonCanEnable3.setButtonNo(2);
        buttonCanEnable3.setMsgType(0x022d);
        buttonCanEnable3.setEnable(true);

        ButtonCanEnable buttonCanEnable4 = new ButtonCanEnable();
        buttonCanEnable4.setButtonNo(3);
        buttonCanEnable4.setMsgType(0x022d);
        buttonCanEnable4.setEnable(false);

        buttons.add(buttonCanEnable1);
        buttons.add(buttonCanEnable2);
        buttons.add(buttonCanEnable3);
        buttons.add(buttonCanEnable4);
    }

    /**
     * For each fixed button, every JSON entry is parsed again and compared by buttonNo, so four
     * buttons and n entries cost 4n parses. When several entries share a number, the last one
     * wins.
     */
    public void dealSeifBusiness() {
        //使用保存在内存中的数据 更新对象中的数据
        try {
            if (getDetailJson() != null) {
                JSONArray jsonArray = new JSONArray(getDetailJson());
                for (int index = 0; index < buttons.size(); index++) {
                    for (int jsonIndex = 0; jsonIndex < jsonArray.length(); jsonIndex++) {
                        ButtonCanEnable button = new Gson().fromJson(jsonArray.get(jsonIndex).toString(), ButtonCanEnable.class);
                        if (button.getButtonNo() == buttons.get(index).getButtonNo()) {
                            //将对象内存中 取出来的数据 填充到 新建的对象里面
                            buttons.get(index).setName(button.getName());
                            if (buttons.get(index) instanceof ButtonCanEnable)
                                ((ButtonCanEnable) buttons.get(index)).setRuleInstID(button.getRuleInstID());
                            // Group number and listener are only set when a room is present, so
                            // setRoom has to come first for them to appear.
                            if (getRoom() != null) {
                                buttons.get(index).setGpNo(getRoom().getGpNo());
                                final int finalI = index;
                                // Only button 0 gets a click listener. It reads the room's group
                                // number and the button's content at click time and closes the
                                // GATT dialog on either outcome.
                                if (buttons.get(index).getButtonNo() == 0) {
                                    buttons.get(index).setOnClickListener(new Button.ClickListener() {
                                        @Override
                                        public void onClick() {
                                            BusinessManager.getInstance().allGroupCallScene(getRoom().getGpNo(), buttons.get(finalI).getContent(), new IMsgCallBack() {
                                                @Override
                                                public void onSuccess(int code, String msg, List<?> o) {
                                                    DialogUtil.dismissGattDialog();
                                                }

                                                @Override
                                                public void onFail(int code, String msg, List<?> o) {
                                                    DialogUtil.dismissGattDialog();
                                                }
                                            });
                                        }
                                    });
                                }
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
            // A malformed detail JSON lands here before the rename, refresh and save run;
            // exceptions other than JSONException, such as Gson parse errors, propagate to the
            // caller.
            e.printStackTrace();
        }
    }

    public String getDefaultName() {
        return "VirtualPanel";
    }

    public void setRoom(Room room) {
        super.setRoom(room);
        String opcode = (String) SPUtils.get("opcode", "");
        if (room != null) {
            // The mac is the opcode followed by the group number, right-padded with 'V' to 12
            // characters, so "AB127" becomes "AB127VVVVVVV"; longer values are kept unchanged.
            String mac = opcode + room.getGpNo();
            //对mac 的长度进行修正
            if (mac.length() < 12) {
                for (int i = mac.length(); i < 12; i++) {
                    mac = mac + "V";
                }
            }
            setMac(mac);
        }
    }

    /**
     * Returns the internal list itself, so callers' changes affect what dealSeifBusiness
     * serializes.
     */
    public List<Button> getButtons() {
        return buttons;
    }

    public void setButtons(List<Button> buttons) {
        this.buttons = buttons;
    }
}
