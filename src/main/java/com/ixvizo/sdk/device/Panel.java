/*
 * Base for wall panel devices whose buttons trigger group commands or scenes. It keeps the panel's
 * button list and battery level: getCommandButtons and getSceneButtons split the list by each
 * button's command flag, processNotify refreshes the battery level from status notifications, and
 * setNotifyInfo copies it from another Panel. DELETE removes the panel locally, then runs a chain
 * of callbacks: area reload, BLE device list reload, removal of linkage records tied to the
 * panel's button groups, and a full data update, reporting the outcome to the caller at the end.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.bleinterface.IHttpCallBack;
import com.ixvizo.sdk.bleinterface.IMethod_LE;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.manger.AreaManager;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.model.Button;
import com.ixvizo.sdk.model.DeviceIfttt;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class Panel extends BaseControlDevice implements IMethod_LE {
    private static final int POS_NOTIFY_POWER = 7;
    public static final short  STATE_LOW_BATTERY       = 0x0030;//电量不足
    /**
     * setButtons swaps in the given list itself rather than copying its contents into this one.
     */
    private List<Button> buttons = new ArrayList<Button>();
    int power;
    /**
     * Offset added to a button's physical position when building its default name; subclasses set
     * it in their constructors.
     */
    int numberDelta=0;
    /**
     * AreaManager derives the group number from the MAC's bytes plus the button number cast to a
     * byte, so only the low 8 bits of buttonNo take part.
     */
    public long getButtonGpNo(String mac,int buttonNo) {
        return AreaManager.getInstance().genGrpNum(ByteUtil.macToByte(mac), (byte) buttonNo);
    }

    public List<Button> getCommandButtons() {
        List<Button> commandButtons=new ArrayList<Button>();
        for (int i = 0; i < getButtons().size(); i++) {
            if (getButtons().get(i).isCommand()) {
                commandButtons.add(getButtons().get(i));
            }
        }
        return commandButtons;
    }

    public List<Button> getSceneButtons() {
        List<Button> sceneButtons=new ArrayList<Button>();
        for (int i = 0; i < getButtons().size(); i++) {
            if (!getButtons().get(i).isCommand()) {
                sceneButtons.add(getButtons().get(i));
            }
        }
        return sceneButtons;
    }
    @Override
    public void DELETE(IMsgCallBack callBack,boolean needCallback) {
        // Local records are removed first; the 500 ms pause then blocks the calling thread before
        // the area reload starts.
        DataBaseUtil.deleteDevice(this);
        DeviceManager.getInstance().removeBleDevice(this);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        AreaManager.getInstance().init(new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String msg, List<?> data) {
                DeviceManager.getInstance().initBleList(new IMsgCallBack() {

                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {

                        //删除与面板按键同组号的联动
                        final List<DeviceIfttt> deviceIfttts=DataBaseUtil.getBaseControlDeviceIftttList();
                        // The inner break stops at the first matching button, so each linkage
                        // record is deleted at most once; a record with a nonzero rule instance ID
                        // also has that rule removed.
                        for (int i = 0; i < deviceIfttts.size(); i++) {
                            for (int j = 0; j < getButtons().size(); j++) {
                                LogUtils.d("Jas", "deviceIfttt的gpNo："+deviceIfttts.get(i).getGpNo()+" 面板gpNo："+getButtons().get(j).getGpNo());
                                if (deviceIfttts.get(i).getGpNo()==getButtons().get(j).getGpNo()) {
                                    DataBaseUtil.deleteBaseControlDeviceIfttt(deviceIfttts.get(i));
                                    if (deviceIfttts.get(i).getRuleInstID() != 0) {
                                        DataBaseUtil.deleteIftttByRuleInstId(deviceIfttts.get(i).getRuleInstID());
                                    }
                                    break;
                                }
                            }
                        }
                        BusinessManager.getInstance().updateAllDatas(new IHttpCallBack() {

                            @Override
                            public void onSuccess(JSONObject response, String msg) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                callBack.onSuccess(200, null, null);
                            }

                            @Override
                            public void onFail(int code, String msg) {

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Only codes 104 and 131 are reported as failure; any other update
                                // error is reported as success, since the local deletion above has
                                // already taken place.
                                if (code == 104||code==131) {
                                    callBack.onFail(code, null, null);
                                }else {
                                    callBack.onSuccess(200, null, null);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {
                        callBack.onFail(code, msg, data);
                    }
                });
            }

            @Override
            public void onFail(int code, String msg, List<?> data) {
                callBack.onFail(code, msg, data);
            }
        });
    }

    @Override
    public void processNotify(byte[] data) {
        super.processNotify(data);
        setOnline(true);
        // The battery level is byte 7 of the notification, then clamped to 0..100; for example a
        // raw 120 is stored as 100 and a negative value as 0.
        power = ByteUtil.byteToInt(data[POS_NOTIFY_POWER]);
        LogUtils.d("jas","面板电量解析：" + power);
        power = power>=0?power:0;
        power = power<=100?power:100;
        LogUtils.d("jas","面板电量：" + power);
    }
    @Override
    public void setNotifyInfo(BaseControlDevice bleDevice) {
        super.setNotifyInfo(bleDevice);
        // Only a Panel source carries a battery level; other device types leave power unchanged.
        if (bleDevice instanceof Panel) {
            Panel panel = (Panel) bleDevice;
            power = panel.getPower();
        }
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public int getPower() {
        return power;
    }

    public void setButtons(List<Button> buttonList) {
        this.buttons = buttonList;
    }

    public void setPower(int power) {
        this.power = power;
    }

}
