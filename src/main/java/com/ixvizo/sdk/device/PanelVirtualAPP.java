/*
 * Models a virtual app panel with four fixed scene buttons (numbers 0–3, contents 11–14) plus
 * user-added custom buttons kept in a second list. dealSeifBusiness merges the stored detail JSON
 * into both lists and wires each button so a click calls allGroupCallScene for the room's group.
 * It then re-serializes the lists and saves the device. newCustomButton followed by
 * saveCustomButtonToData or removeCustomButton forms the add-or-cancel flow, and deleteCustomScene
 * drops a custom button and saves. Click handlers and group numbers are only set while a room is
 * present.
 */
package com.ixvizo.sdk.device;

import com.google.gson.Gson;
import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.model.Button;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.util.DialogUtil;
import com.ixvizo.sdk.util.JsonUtils;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.sdk.util.business.ListUtil;

import java.util.ArrayList;
import java.util.List;

public class PanelVirtualAPP extends PanelVirtual {

    private List<Button> buttons = new ArrayList<Button>();

    //用户自定义的button
    private List<Button> buttonsCustom = new ArrayList<>();

    public PanelVirtualAPP() {
        setProductClass((short) 6);
        setProductSku((short) 6);

        Button button1 = new Button();
        button1.setButtonNo(0);
        button1.setName(BLEApplication.getInstance().getString(R.string.button) + 1);
        button1.setDefaultName(BLEApplication.getInstance().getString(R.string.button) + 1);
        button1.setContent(11);
        button1.setMsgType(0x030d);

        Button button2 = new Button();
        button2.setButtonNo(1);
        button2.setName(BLEApplication.getInstance().getString(R.string.button) + 2);
        button2.setDefaultName(BLEApplication.getInstance().getString(R.string.button) + 2);
        button2.setContent(12);
        button2.setMsgType(0x030d);

        Button button3 = new Button();
        button3.setButtonNo(2);
        button3.setName(BLEApplication.getInstance().getString(R.string.button) + 3);
        button3.setDefaultName(BLEApplication.getInstance().getString(R.string.button) + 3);
        button3.setContent(13);
        button3.setMsgType(0x030d);

        Button button4 = new Button();
        button4.setButtonNo(3);
        button4.setName(BLEApplication.getInstance().getString(R.string.button) + 4);
        button4.setDefaultName(BLEApplication.getInstance().getString(R.string.button) + 4);
        button4.setContent(14);
        button4.setMsgType(0x030d);

        buttons.add(button1);
        buttons.add(button2);
        buttons.add(button3);
        buttons.add(button4);
    }


    /**
     * Returns a new list, fixed buttons first and then custom ones, so changing it leaves both
     * internal lists alone; the Button objects themselves are shared.
     */
    public List<Button> getButtons() {
        List<Button> buttonList = new ArrayList<>();
        buttonList.addAll(buttons);
        buttonList.addAll(buttonsCustom);
        return buttonList;
    }

    /**
     * A JSON entry whose buttonNo matches a fixed button only lends its name to that button; any
     * other entry is appended to buttonsCustom whole.
     */
    public void dealSeifBusiness() {

        if (getDetailJson() != null) {
            try {
                //转换json 为数据
                List<Button> buttonList = JsonUtils.parseToList(getDetailJson(), Button.class);
                OUTER:
                for (Button button : buttonList) {
                    for (Button fixedButton : buttons) {
                        //如果按钮号相同，则是默认的面板
                        if (button.getButtonNo() == fixedButton.getButtonNo()) {
                            updateButtonData(button, fixedButton);
                            continue OUTER;
                        }
                    }
                    //不是相同的话，则是custom添加的场景
                    buttonsCustom.add(button);
                    //重新设置button 的gpNo 和点击事件
                    updateButtonData(button, button);
                }
            } catch (Exception e) {
                // A parse failure is only logged; renaming and saving still run with whatever the
                // lists hold.
                LogUtils.d("jas", "json数据转换异常:" + getDetailJson());
            }
        }

        LogUtils.d("jas", "面板的个数custom:" + buttonsCustom.size() + "  原来的：" + buttons.size());

        if (getRoom() != null) {
            setDeviceName(getDefaultName() + getRoom().getRoomId());
        }

        //数据保存了放在内存中，方便取值
        List<Button> buttonList = new ArrayList<>();
        buttonList.addAll(buttons);
        buttonList.addAll(buttonsCustom);
        String json = new Gson().toJson(buttonList);

        // The detail JSON is rebuilt with fixed buttons first, then custom ones.
        setDetailJson(json);
        DataBaseUtil.saveBleDevice(this, false, null);
    }

    public String getDefaultName() {
        return "appPanle";
    }

    public void setRoom(Room room) {
        super.setRoom(room);
        // The mac is the stored opcode followed by the room's group number, right-padded with 'F'
        // to 12 characters: "AB12" and group 7 give "AB127FFFFFFF". Values of 12 or more
        // characters stay unchanged.
        String opcode = (String) SPUtils.get("opcode", "");
        if (room != null) {
            String mac = opcode + room.getGpNo();

            //对mac 的长度进行修正
            if (mac.length() < 12) {
                for (int i = mac.length(); i < 12; i++) {
                    mac = mac + "F";
                }
            }
            setMac(mac);
        }
    }

    public void setButtons(List<Button> buttons) {
        this.buttons = buttons;
    }

    /**
     * 新建自定义的场景面板
     */
    public Button newCustomButton() {
        // With no custom buttons, numbering continues after the fixed list: four fixed buttons
        // give buttonNo 4 and content 15. Otherwise it follows the last custom button. If a
        // deletion left numbers 4 and 6 (contents 15 and 17), the next button gets buttonNo 7 and
        // content 18, while the name suffix is the custom count plus five, here 7.
        int buttonNo;
        int conent;
        String name;
        if (ListUtil.isEmpty(buttonsCustom)) {
            buttonNo = buttons.size();
            conent = 11 + buttonNo;
            name = BLEApplication.getInstance().getString(R.string.button) + (buttonsCustom.size() + 5);
        } else {
            buttonNo = buttonsCustom.get(buttonsCustom.size() - 1).getButtonNo() + 1;
            conent = buttonsCustom.get(buttonsCustom.size() - 1).getContent() + 1;
            name = BLEApplication.getInstance().getString(R.string.button) + (buttonsCustom.size() + 5);
        }
        Button button = new Button();
        button.setButtonNo(buttonNo);
        button.setName(name);
        button.setDefaultName(name);
        button.setContent(conent);
        button.setMsgType(0x030d);
        Room room = getRoom();
        if (room != null) {
            button.setGpNo(room.getGpNo());
        }
        // The button goes into memory at once, which lets removeCustomButton drop it again if
        // creation is cancelled.
        buttonsCustom.add(button);
        return button;
    }

    /**
     * 将自定义场景保存到数据库
     */
    public void saveCustomButtonToData(Button button) {
        updateButtonData(button, button);
        List<Button> buttonList = new ArrayList<>();
        buttonList.addAll(buttons);
        buttonList.addAll(buttonsCustom);
        String json = new Gson().toJson(buttonList);
        LogUtils.d("jas", "json:" + json);
        setDetailJson(json);
        DataBaseUtil.saveBleDevice(this, true, null);
    }

    /**
     * 取消新建自定义场景 删除掉内存中的buttonCustom
     */
    public void removeCustomButton() {
        // Removes the last custom button, which is the one newCustomButton appended, without
        // touching the database.
        if (ListUtil.isNotEmpty(buttonsCustom)) {
            buttonsCustom.remove(buttonsCustom.size() - 1);
        }
    }

    /**
     * 删除自定义场景面板
     */
    public void deleteCustomScene(int buttonNo) {
        //删除自定义的场景，不能删除前四个固定的
        if (buttonNo > 3) {
            // Looks up by buttonNo, not by position; an unknown number leaves the index at -1, so
            // nothing is removed or saved.
            int customIndex = -1;
            for (int i = 0; i < buttonsCustom.size(); i++) {
                if (buttonsCustom.get(i).getButtonNo() == buttonNo) {
                    customIndex = i;
                    break;
                }
            }
            if (customIndex >= 0 && ListUtil.isNotEmpty(buttonsCustom) && buttonsCustom.size() > customIndex) {
                buttonsCustom.remove(customIndex);
                List<Button> buttonList = new ArrayList<>();
                buttonList.addAll(buttons);
                buttonList.addAll(buttonsCustom);
                String json = new Gson().toJson(buttonList);
                setDetailJson(json);
                DataBaseUtil.saveBleDevice(this, true, null);
            }
        }
    }


    /**
     * Copies only the name from buttonRemote onto button. With a room, it also sets the room's
     * group number and a listener that calls the scene for that group with the button's content
     * read at click time, closing the GATT dialog on success or failure. Without a room, both are
     * left as they were.
     */
    private void updateButtonData(final Button buttonRemote, final Button button) {
        button.setName(buttonRemote.getName());
        Room room = getRoom();
        if (room != null) {
            // The group number is captured when the listener is made, so the listener keeps the
            // group of the room present at wiring time.
            final int gpNo = room.getGpNo();
            button.setGpNo(gpNo);
            button.setOnClickListener(new Button.ClickListener() {
                @Override
                public void onClick() {
                    BusinessManager.getInstance().allGroupCallScene(gpNo, button.getContent(), new IMsgCallBack() {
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
