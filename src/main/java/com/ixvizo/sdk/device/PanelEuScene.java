/*
 * Builds the button list of a scene panel from its SKU trigger table stored in the database.
 * dealSeifBusiness turns each trigger record into a Button with a message type, payload, group
 * number and a click listener that sends the command to that group. Records of message type 0x030D
 * become numbered scene buttons, and the rest become command buttons. Names saved in the device's
 * detail JSON then override scene button names, and the device is saved; the subclasses change
 * only the SKU, numberDelta and default name.
 */
package com.ixvizo.sdk.device;

import com.alibaba.fastjson.JSON;
import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.model.Button;
import com.ixvizo.sdk.model.SKUTrigger;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.DialogUtil;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.PhoneUtil;
import com.ixvizo.sdk.vo.SKUTriggerIIVO;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanelEuScene extends Panel {


    public PanelEuScene(){
        LogUtils.d("Jas panel", "PanelEuScene init");
        // Product class 512 and SKU 769 identify this model; subclasses run this constructor first
        // and then overwrite the SKU.
        setProductClass((short) 512);
        setProductSku((short) 769);
        numberDelta=0;
        setOnline(true);
    }

    public int adjustButtonClickEventNum(int buttonClickEventNum) {
        return buttonClickEventNum;
    }
    @Override
    public void dealSeifBusiness() {

        try {
            SKUTrigger mSKUTrigger=DataBaseUtil.getSkuTrigger(this);
            if (mSKUTrigger!=null) {
                // The list is rebuilt only when a trigger table exists; without one, the current
                // buttons are kept.
                getButtons().clear();
                String strTrigger=mSKUTrigger.getTrigger();

                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(strTrigger);
                    for(int i=0; i< jsonArray.length(); i++){
                        SKUTriggerIIVO.Trigger mTrigger= JSON.parseObject(jsonArray.get(i).toString(),SKUTriggerIIVO.Trigger.class);
                        if (mTrigger!=null) {
                            // A trigger whose physical position already has a button is skipped,
                            // so the first record for a position wins.
                            if (!isButtonExist(mTrigger.getPhyPosition())) {
                                if (mTrigger.getMsgID()!=null) {
                                    // Characters 2 to 5 of msgID, the four hex digits after a
                                    // two-character prefix, give the 2-byte message type.
                                    byte[] msgType=ByteUtil.hexStringToByte(mTrigger.getMsgID().substring(2, 6));
                                    String contentHexString;
                                    String CommandDetail;
                                    if (mTrigger.getCommandType()==1) {//分组或者全局
                                        CommandDetail=mTrigger.getCommandDetail();
                                        // For group or global commands the payload is the command
                                        // detail hex string without its first two characters.
                                        contentHexString=CommandDetail.substring(2);
                                    }else {//场景及特殊面板操作
                                        String parmaType=mTrigger.getParaType();
                                        String bitCountString=PhoneUtil.getNumbers(parmaType);
                                        // The byte count is the number found in paraType divided
                                        // by 8; for example a number of 16 gives 2 bytes, that is
                                        // 4 hex digits.
                                        int byteCount=Integer.parseInt(bitCountString)/8;
                                        List<SKUTriggerIIVO.EnumValue> list_enumValue=mTrigger.getEnumValue();
                                        SKUTriggerIIVO.EnumValue SKUEnumValue=list_enumValue.get(0);
                                        // The enum value list must not be empty. The first value's
                                        // decimal text is used directly as hex digits and
                                        // left-padded with zeros, so value 12 with 2 bytes becomes
                                        // "0012", giving bytes 00 12; a longer string gets no
                                        // padding.
                                        String wantNumberString=String.valueOf(SKUEnumValue.getValue());
                                        int differLength=wantNumberString.length();//当前字符串长度
                                        //左侧补0至参数字节数对应的十六进制位数
                                        String zeroPadding="";
                                        for (int k = 0; k < byteCount*2-differLength; k++) {
                                            zeroPadding=zeroPadding+"0";
                                        }

                                        contentHexString=zeroPadding+wantNumberString;
                                    }

                                    byte[] content=ByteUtil.hexStringToByte(contentHexString);
                                    Button button=  new Button();
                                    // Button numbers start at 0 while physical positions start at
                                    // 1.
                                    button.setButtonNo(mTrigger.getPhyPosition()-1);
                                    button.setKeyId(mTrigger.getKeyID());
                                    if (ByteUtil.byte2ToInt(msgType,0)== 0x030D)
                                    {
                                        // The visible number is the physical position plus
                                        // numberDelta; with numberDelta -2, position 3 gets the
                                        // suffix 1.
                                        button.setName(BLEApplication.getInstance().getString(R.string.button)+(mTrigger.getPhyPosition() + numberDelta));
                                        button.setDefaultName(BLEApplication.getInstance().getString(R.string.button)+(mTrigger.getPhyPosition() + numberDelta));
                                        button.setCommand(false);
                                        // Scene buttons keep the payload's integer value as their
                                        // content.
                                        button.setContent(ByteUtil.byteToInt(content,0));
                                    }
                                    else
                                    {
                                        // 0x0315 buttons are labelled + when the first payload
                                        // byte is 0 and - otherwise, and 0x0311 buttons get off or
                                        // on the same way; other command types get no name here.
                                        if (ByteUtil.byte2ToInt(msgType,0)== 0x0315) {
                                            if (ByteUtil.byteToInt(content[0])==0) {
                                                button.setName("+");
                                                button.setDefaultName("+");
                                            }else{
                                                button.setName("-");
                                                button.setDefaultName("-");
                                            }
                                        }
                                        if (ByteUtil.byte2ToInt(msgType,0)== 0x0311) {
                                            if (ByteUtil.byteToInt(content[0])==0) {
                                                button.setName(BLEApplication.getInstance().getString(R.string.off_upper));
                                                button.setDefaultName(BLEApplication.getInstance().getString(R.string.off_upper));
                                            }else{
                                                button.setName(BLEApplication.getInstance().getString(R.string.on_upper));
                                                button.setDefaultName(BLEApplication.getInstance().getString(R.string.on_upper));
                                            }
                                        }
                                        button.setCommand(true);
                                    }

                                    button.setMsgType(ByteUtil.byteToShort(msgType,0));
                                    // The group number comes from the MAC and key ID, not the
                                    // button number, and is narrowed to int here and to short when
                                    // sent.
                                    button.setGpNo((int) getButtonGpNo(getMac(), button.getKeyId()));
                                    button.setOnClickListener(new Button.ClickListener() {
                                        @Override
                                        public void onClick() {
                                            // The click sends the msgType and content captured
                                            // when the button was built straight to the button's
                                            // group; the GATT dialog is dismissed on both success
                                            // and failure.
                                            BusinessManager.getInstance().groupCommandDirectly((short) button.getGpNo(), msgType, content, new IMsgCallBack() {
                                                @Override
                                                public void onSuccess(int code, String msg, List<?> obj) {
                                                    DialogUtil.dismissGattDialog();
                                                }

                                                @Override
                                                public void onFail(int code, String msg, List<?> obj) {
                                                    DialogUtil.dismissGattDialog();
                                                }
                                            });
                                        }
                                    });
                                    LogUtils.d("Jas", button.getButtonNo()+" msgType:0x"+ByteUtil.byteToHexStringNoBlank(msgType)+" content:0x"+ByteUtil.byteToHexStringNoBlank(content)+" isCommand:"+button.isCommand());
                                    getButtons().add(button);
                                }
                            }
                        }
                    }
                    setButtons(getButtons());
                } catch (JSONException e) {
                    LogUtils.d("Jas", "解析trigger错误");
                    e.printStackTrace();
                }
            }
            else
            {
                LogUtils.d("Jas", this.getMac()+"没有trigger表");
            }
            // Saved names apply only to scene buttons with a matching buttonNo, so command buttons
            // keep their +, -, on or off labels; a JSON error here skips the save below.
            if (this.getDetailJson()!=null) {
                JSONArray jsonArray=new JSONArray(this.getDetailJson());
                for (int i = 0; i <getButtons().size(); i++) {
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject object=new JSONObject(jsonArray.get(j).toString());
                        int buttonNo=object.getInt("buttonNo");
                        if (buttonNo==getButtons().get(i).getButtonNo()&&!getButtons().get(i).isCommand()) {
                            String name=object.getString("name");
                            getButtons().get(i).setName(name);
                        }
                    }
                }
            }
            // Saves the device with its current buttons, whether or not a trigger table was found.
            DataBaseUtil.saveBleDevice(this, false,null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Matches on the zero-based button number, so phyPosition is shifted down by one before
     * comparing.
     */
    private boolean isButtonExist(int phyPosition) {
        for (int i = 0; i < getButtons().size(); i++) {
            if (getButtons().get(i).getButtonNo()==phyPosition-1) {
                return true;
            }
        }
        return false;
    }
    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.smart_switch);
    }
    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.smart_switch);
    }

}
