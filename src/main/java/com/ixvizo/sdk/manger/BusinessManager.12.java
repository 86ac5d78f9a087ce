/*
 * Dispatches Bluetooth commands for lights and sensors: group IFTTT enable and disable, on/off,
 * brightness and colour temperature for groups or lists of devices, sensor sensibility, daylight
 * checks, parameter queries and factory reset. Each operation first registers its callback with
 * OPGATTAdapter under an operation number, sets the same number as the current target, and loads
 * the password stored under the newpwd preference key. It then checks the scan and connection
 * state. While a scan is active, or when the connection state is 0, it reports onFail 903. In
 * state 1 it sends at once; in any other state it asks OPScanAdapter to scan and connect, and
 * sends from that scan's success callback. The one-by-one batch methods send to each device in
 * turn, broadcast a progress intent after each send, pause 500 ms between devices, and end early
 * when OPGATTAdapter's stop flag is raised; these pauses block whichever thread runs the loop.
 */
package com.ixvizo.sdk.manger;

import android.content.Intent;
import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.device.SensorMotionDaylight;
import com.ixvizo.sdk.device.SensorMotionDaylightMicrowave;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;
import java.util.List;

/**
 * Every public method follows the same gate: scan state first, then connection state. The command
 * is sent either directly or from a scan-and-connect callback. Success codes are 200 on the direct
 * path; on the connect path they are the scan result's own code, info and data.
 */
public class BusinessManager {

    /**
     * Set to 1 by every operation shown, before any state check; nothing in these methods reads it
     * back.
     */
    private int netType;


    /**
     * 群组 IFTTT启动关闭
     * @param gpNo 群组号
     * @param ruleInstID RuleInstID
     * @param enableDisable true:enable false:disable
     * @param callBack 操作结果回调
     */
    public void groupEnableDisableIFTTT(final short gpNo,final int ruleInstID,final boolean enableDisable, final IMsgCallBack callBack)
    {
        // Registered under 27 before any check, so the adapter already holds this callback even
        // when the method then fails early with 903.
        OPGATTAdapter.getInstance().setTopCallBack(27,callBack);

        netType=1;
        // The current target is given the same number the callback was registered under, so later
        // lookups by current target find this callback.
        BusinessManager.getInstance().setCurrentTarget(27);
        // The cast assumes SPUtils returns a String for the newpwd key; the loaded value is stored
        // as the password before the connection gate runs.
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        // A scan in progress (state 1) blocks the operation: the callback gets onFail 903 and
        // nothing is sent or scanned.
        if(OPScanAdapter.getInstance().getScanState()==1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else
        {
            // Connection state 0 is also refused with 903, without starting a scan; only states
            // other than 0 and 1 lead to scan-and-connect.
            if(OPGATTAdapter.getInstance().getConnectState()==0)
            {
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else if(OPGATTAdapter.getInstance().getConnectState()==1)
            {
                // Registers the callback again under the current target, which is 27 from the
                // setCurrentTarget call above unless it was changed in between.
                OPGATTAdapter.getInstance().setTopCallBack(getInstance().getCurrentTarget(),callBack);


                // The group command goes through the currently connected device; when there is
                // none, onFail 903 is reported instead.
                if(DeviceManager.getInstance().getConnectDevice()!=null)
                {
                    // allGroupEnableDisableIfttt returns nothing here, so the success 200 that
                    // follows means the command was issued, not that the group confirmed it.
                    DeviceManager.getInstance().getConnectDevice().allGroupEnableDisableIfttt(gpNo,ruleInstID,enableDisable);
                    if(callBack!=null)
                        callBack.onSuccess(200,null,null);
                }
                else
                {
                    callBack.onFail(903,null,null);
                }
            }
            else //未连接
            {
                // Only this method sets the GATT connect-state type to 2 and disconnects before
                // scanning; the other operations start scan-and-connect directly.
                OPGATTAdapter.getInstance().setGattConnectStateType(2);
                OPGATTAdapter.getInstance().disConnect();
                // The command is deferred to the scan's onSuccess; every method here passes true,
                // 10000 and 3 to beginScanAndConnect in the same way.
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {
                        // The connected device is read after the scan completes and checked for
                        // null, with 903 reported when it is absent.
                        if(DeviceManager.getInstance().getConnectDevice()!=null)
                        {
                            DeviceManager.getInstance().getConnectDevice().allGroupEnableDisableIfttt(gpNo, ruleInstID, enableDisable);
                            // Success forwards the scan's own code, info and data rather than 200.
                            if(callBack!=null)
                                callBack.onSuccess(code,info,data);
                        }
                        else
                        {
                            callBack.onFail(903,null,null);
                        }
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {
                        // Scan or connect failures pass through with their original code, and no
                        // command is sent.
                        if(callBack!=null)
                            callBack.onFail(code,info,data);
                    }
                },10000,3);
            }
        }
    }

    /**
     * 设备一个一个批量开关 设备=====群组
     * @param open  true 开 false 关
     * @param devices 设备数组
     * @param callBack 操作结果回调
     */
    public void devicesOpenCloseOneByOne(final boolean open,final List<BaseControlDevice> devices,final IMsgCallBack callBack)
    {
        //首先需要清除关闭状态
        OPGATTAdapter.getInstance().setStopSendCommandOneByOne(false);

        // This registration follows the clearing of the stop flag, so a stop raised during an
        // earlier batch cannot end this one before its first device.
        OPGATTAdapter.getInstance().setTopCallBack(28,callBack);

        netType=1;
        BusinessManager.getInstance().setCurrentTarget(28);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if(OPScanAdapter.getInstance().getScanState()==1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else if(OPGATTAdapter.getInstance().getConnectState()==0)
        {
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else if(OPGATTAdapter.getInstance().getConnectState()==1)
        {
            // Iterates in list order; an empty list sends nothing and still reports success 200.
            // For 4 devices the loop broadcasts steps (1,4) through (4,4) and sleeps 500 ms after
            // each, about 2 s in total.
            for (int i = 0; i <devices.size() ; i++) {
                // true maps to 1 and false to 0; the per-device callback is null, so no single
                // device's result reaches callBack.
                devices.get(i).sendDeviceOpenClose(open ? 1 : 0,null);
                //广播逐个点灯进度
                final Intent intent=new Intent("progress_detail");
                // The progress text is formatted from the step string resource with a 1-based
                // index and the list size; for example, the second of three devices gives the
                // values 2 and 3.
                intent.putExtra("key_progress_detail",String.format(BLEApplication.getInstance().getString(R.string.step),i+1,devices.size()));
                BroadCastManager.getInstance().sendBroadCast(intent);
                // The flag is checked after the send and the broadcast. A stop raised during a
                // pause therefore still lets the next device get its command before the loop ends,
                // and breaking skips that device's pause. callBack is still told success
                // afterwards.
                if(OPGATTAdapter.getInstance().isStopSendCommandOneByOne())
                    break;
                try {
                    // Paces commands 500 ms apart on the calling thread; an interrupt is only
                    // printed and the loop carries on with the next device.
                    Thread.sleep(500);
                }catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            //全部操作成功后再回调
            callBack.onSuccess(200, null, null);
        }
        else
        {
            //未连接
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String info, List<?> data) {
                    // The same loop runs from the scan's success callback, so its pauses block
                    // whichever thread delivers that callback.
                    for (int i = 0; i <devices.size() ; i++) {
                        devices.get(i).sendDeviceOpenClose(open ? 1 : 0,null);
                        //广播逐个点灯进度
                        final Intent intent=new Intent("progress_detail");
                        intent.putExtra("key_progress_detail",String.format(BLEApplication.getInstance().getString(R.string.step),i+1,devices.size()));
                        BroadCastManager.getInstance().sendBroadCast(intent);
                        if(OPGATTAdapter.getInstance().isStopSendCommandOneByOne())
                            break;
                        try {
                            Thread.sleep(500);
                        }catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    //全部操作成功后再回调
                    callBack.onSuccess(code,info,data);
                }

                @Override
                public void onFail(int code, String info, List<?> data) {
                    // Scan failure codes are forwarded unchanged, and no device is sent anything.
                    callBack.onFail(code,info,data);
                }
            },10000,3);
        }
    }

    /**
     * 设备一个一个批量调光 设备=====群组
     * @param bright  亮度值
     * @param devices 设备数组
     * @param callBack 操作结果回调
     */
    public void devicesDimSetOneByOne(final int bright,final List<Light> devices , final IMsgCallBack callBack)
    {
        //首先需要清除关闭状态
        OPGATTAdapter.getInstance().setStopSendCommandOneByOne(false);

        // Registered under 29; the rest follows the same gate as the on/off batch.
        OPGATTAdapter.getInstance().setTopCallBack(29,callBack);

        netType=1;
        BusinessManager.getInstance().setCurrentTarget(29);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if(OPScanAdapter.getInstance().getScanState()==1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else
        {
            if(OPGATTAdapter.getInstance().getConnectState()==0)
            {
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else if(OPGATTAdapter.getInstance().getConnectState()==1)
            {

                for (int i = 0; i <devices.size() ; i++) {
                    // Each light gets the same brightness value, passed through unchanged with no
                    // range check here and no per-light callback.
                    devices.get(i).SEND_BRIGHT_SET(bright,null);

                    //广播逐个点灯进度
                    final Intent intent=new Intent("progress_detail");
                    intent.putExtra("key_progress_detail",String.format(BLEApplication.getInstance().getString(R.string.step),i+1,devices.size()));
                    BroadCastManager.getInstance().sendBroadCast(intent);

                    // Checked after the broadcast, so the progress intent for the light just sent
                    // goes out even when the loop stops there.
                    if(OPGATTAdapter.getInstance().isStopSendCommandOneByOne())
                        break;
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Reached both after a full pass and after a stop-flag break, so success does not
                // tell the caller how many lights received the value.
                if(callBack!=null)
                    callBack.onSuccess(200,null,null);
            }
            else //未连接
            {
                // No disconnect comes before this scan, unlike in the IFTTT method.
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {
                        for (int i = 0; i <devices.size() ; i++) {
                            devices.get(i).SEND_BRIGHT_SET(bright,null);

                            //广播逐个点灯进度
                            final Intent intent=new Intent("progress_detail");
                            intent.putExtra("key_progress_detail",String.format(BLEApplication.getInstance().getString(R.string.step),i+1,devices.size()));
                            BroadCastManager.getInstance().sendBroadCast(intent);

                            if(OPGATTAdapter.getInstance().isStopSendCommandOneByOne())
                                break;
                            try
                            {
                                Thread.sleep(500);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        // Forwards the scan's code, info and data after the loop, instead of 200.
                        if(callBack!=null)
                            callBack.onSuccess(code,info,data);
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {
                        if(callBack!=null)
                            callBack.onFail(code,info,data);
                    }
                }, 10000,3);
            }
       }
    }

    /**
     * 获取传感器daylight通过IFTTT
     * @param sensorMotionDaylight 传感器设备
     * @param callBack 获取后操作结果回调
     */
    public void getSensorDaylightWhenIfttt(final SensorMotionDaylight sensorMotionDaylight, final IMsgCallBack callBack)
    {
        // Runs synchronously, with no scan or connection gate and no callback registration, and
        // blocks about 15 s in total through its two sleeps.
        LogUtils.d("Tao恒照度"," 获取照度值开始");

        // One intent is reused for both progress steps; the second putExtra replaces the value
        // under key_progress_detail, so the step values go from 1,2 to 2,2.
        final Intent intent=new Intent("progress_detail");
        intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), 1, 2));
        BroadCastManager.getInstance().sendBroadCast(intent);
        //1.等待10s
        try
        {
            // Waits 10 s before touching the sensor; an interrupt is only printed and the method
            // continues at once.
            Thread.sleep(10000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        //2.置0
        sensorMotionDaylight.setDaylight((short) 0);
        //3.手机list更新设备
        DeviceManager.getInstance().updateBleListItem(sensorMotionDaylight);
        //4.主动上报
        sensorMotionDaylight.SEND_BEGIN_NOTIFY();
        // Logged as soon as SEND_BEGIN_NOTIFY returns, before any report can be seen; the 5 s wait
        // below is what gives the sensor time to update the list entry.
        LogUtils.d("Tao恒照度","主动上报成功");
        intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), 2, 2));
        BroadCastManager.getInstance().sendBroadCast(intent);
        //5.等待5s
        try
        {
            Thread.sleep(5000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        //6.轮询sdk设备列表-->照度仍为0则视为通讯失败
        List<BaseControlDevice> devices=DeviceManager.getInstance().getBleList(false);

        // Zeroing the daylight before the notify request turns 0 into a marker: any nonzero value
        // found now was written after the reset and counts as a successful report. Entries are
        // matched by MAC, ignoring case.
        for (int i = 0; i <devices.size() ; i++) {
            if(devices.get(i).getMac().equalsIgnoreCase(sensorMotionDaylight.getMac()))
            {
                // The matched entry is read as a SensorMotionDaylight. A reading of, say, 350
                // gives success 200, while a reading of 0 gives onFail 916.
                int levelTemp =((SensorMotionDaylight)devices.get(i)).getDaylight();


                if(levelTemp==0) //通讯失败
                {
                    callBack.onFail(916,null,null);
                }
                else
                {
                    callBack.onSuccess(200,null,null);
                }
                // Stops at the first MAC match; if no entry matches, the loop ends without calling
                // callBack at all.
                break;
            }
        }
    }

    /**
     * 单灯调 CCT
     * @param cct 值
     * @param device 被调的灯
     * @param callBack 操作结果回调
     */
    public void deviceCCT(final int cct,final Light device,final IMsgCallBack callBack)
    {
        // Registered under 30, for a single light rather than a group or a list.
        OPGATTAdapter.getInstance().setTopCallBack(30,callBack);

        netType=1;
        BusinessManager.getInstance().setCurrentTarget(30);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if(OPScanAdapter.getInstance().getScanState() == 1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else
        {
            if(OPGATTAdapter.getInstance().getConnectState()==0)
            {
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else if(OPGATTAdapter.getInstance().getConnectState()==1)
            {
                // SEND_CCT gets a null callback, so the success 200 that follows is reported as
                // soon as the command is issued, without waiting for the light.
                device.SEND_CCT(cct,null);
                callBack.onSuccess(200,null,null);
            }
            else  //未连接
            {
                // On this path the command is sent only after the connection succeeds, and the
                // scan's code, info and data are forwarded as the result.
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {
                        device.SEND_CCT(cct, null);
                        callBack.onSuccess(code,info,data);
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {
                        callBack.onFail(code,info,data);
                    }
                },10000,3);
            }
        }
    }

    /**
     * 群组 CCT 增/减
     * @param gpNo 群组
     * @param isUp true:增 false:减
     * @param callBack 操作结果回调
     */
    public void groupDeviceCCTStep(final int gpNo,boolean isUp,final IMsgCallBack callBack)
    {
        // Registered under 31. isUp is not declared final but is captured by the anonymous
        // callback below; it is never reassigned, which keeps it effectively final.
        OPGATTAdapter.getInstance().setTopCallBack(31,callBack);

        netType=1;
        BusinessManager.getInstance().setCurrentTarget(31);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if(OPScanAdapter.getInstance().getScanState() == 1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else
        {
            if(OPGATTAdapter.getInstance().getConnectState()==0)
            {
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else if(OPGATTAdapter.getInstance().getConnectState()==1)
            {
                // Direction is passed as 0 for increase and 1 for decrease; the other arguments,
                // 50, 20 and 10, are the same for both directions.
                if(isUp)
                    DeviceManager.getInstance().getConnectDevice().allGroupCCTStep(gpNo,0,50,20,10);
                else
                    DeviceManager.getInstance().getConnectDevice().allGroupCCTStep(gpNo, 1, 50, 20, 10);

                // Success is reported right after the step command is issued, with no reply
                // awaited.
                callBack.onSuccess(200,null,null);
            }
            else  //未连接
            {
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {
                        // After connecting, the same direction choice is made again from the
                        // captured isUp value.
                        if(isUp)
                            DeviceManager.getInstance().getConnectDevice().allGroupCCTStep(gpNo,0,50,20,10);
                        else
                            DeviceManager.getInstance().getConnectDevice().allGroupCCTStep(gpNo,1,50,20,10);
                        callBack.onSuccess(code,info,data);
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {
                        callBack.onFail(code,info,data);
                    }
                },10000,3);
            }
        }
    }
    /**
     * 群组 设置CCT
     * @param gpNo 群组
     * @param cct CCT值
     * @param callBack 操作结果回调
     */
    public void groupCCT(final int gpNo,final int cct,final IMsgCallBack callBack)
    {
        // Registered under 32. The structure matches the IFTTT group method, including the null
        // check of the connected device, but there is no disconnect before scanning.
        OPGATTAdapter.getInstance().setTopCallBack(32,callBack);

        netType=1;
        BusinessManager.getInstance().setCurrentTarget(32);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if(OPScanAdapter.getInstance().getScanState()==1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903, null, null);
        }
        else
        {
            if(OPGATTAdapter.getInstance().getConnectState()==0)
            {
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else if(OPGATTAdapter.getInstance().getConnectState()==1)
            {
                if(DeviceManager.getInstance().getConnectDevice()!=null)
                {
                    // Sends one group-addressed command through the connected device instead of
                    // one command per light, so this method has no pacing or progress broadcasts.
                    DeviceManager.getInstance().getConnectDevice().groupCCT(gpNo,cct);
                    if(callBack!=null)
                        callBack.onSuccess(200,null,null);
                }
                else
                {
                    callBack.onFail(903,null,null);
                }
            }
            else //未连接
            {
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {
                        if(DeviceManager.getInstance().getConnectDevice()!=null)
                        {
                            // The connected device is read only after the scan succeeds; when it
                            // is null, 903 is reported in place of the scan's success.
                            DeviceManager.getInstance().getConnectDevice().groupCCT(gpNo, cct);
                            if(callBack!=null)
                                callBack.onSuccess(code,info,data);
                        }
                        else
                        {
                            callBack.onFail(903,null,null);
                        }
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {
                        if(callBack!=null)
                            callBack.onFail(code,info,data);
                    }
                },10000,3);
            }
        }
    }

    /**
     * 设备一个一个批量调色温 设备=====群组
     * @param cct  色温值
     * @param devices 设备数组
     * @param callBack 操作结果回调
     */
    public void devicesCCTSetOneByOne(final int cct,final List<Light> devices , final IMsgCallBack callBack)
    {
        //首先需要清除关闭状态
        OPGATTAdapter.getInstance().setStopSendCommandOneByOne(false);

        // Registered under 33; mirrors the brightness batch, but sends colour temperature to each
        // light.
        OPGATTAdapter.getInstance().setTopCallBack(33,callBack);

        netType=1;
        BusinessManager.getInstance().setCurrentTarget(33);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if(OPScanAdapter.getInstance().getScanState()==1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else
        {
            if(OPGATTAdapter.getInstance().getConnectState()==0)
            {
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else if(OPGATTAdapter.getInstance().getConnectState()==1)
            {

                for (int i = 0; i <devices.size() ; i++) {
                    // Every light receives the same cct value, with a null per-light callback.
                    devices.get(i).SEND_CCT(cct, null);

                    //广播逐个点灯进度
                    final Intent intent=new Intent("progress_detail");
                    intent.putExtra("key_progress_detail",String.format(BLEApplication.getInstance().getString(R.string.step),i+1,devices.size()));
                    BroadCastManager.getInstance().sendBroadCast(intent);

                    // As in the other batches, a stop request takes effect only after the current
                    // light has been sent its value and its progress has been announced.
                    if(OPGATTAdapter.getInstance().isStopSendCommandOneByOne())
                        break;
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Success 200 follows both a full pass and an early stop.
                if(callBack!=null)
                    callBack.onSuccess(200,null,null);
            }
            else  //未连接
            {
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {

                        for (int i = 0; i <devices.size() ; i++) {
                            devices.get(i).SEND_CCT(cct, null);

                            //广播逐个点灯进度
                            final Intent intent=new Intent("progress_detail");
                            intent.putExtra("key_progress_detail",String.format(BLEApplication.getInstance().getString(R.string.step),i+1,devices.size()));
                            BroadCastManager.getInstance().sendBroadCast(intent);

                            if(OPGATTAdapter.getInstance().isStopSendCommandOneByOne())
                                break;
                            try
                            {
                                Thread.sleep(500);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        // On the connect path, the scan's code, info and data are forwarded once
                        // the loop ends.
                        if(callBack!=null)
                            callBack.onSuccess(code,info,data);
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {
                        if(callBack!=null)
                            callBack.onFail(code,info,data);
                    }
                }, 10000,3);
            }
        }
    }

    /**
     * 设置传感器Sensibility
     * @param sensorMotionDaylightMicrowave 传感器
     * @param level 灵敏度
     * @param callBack 操作结果回调
     */
    public void setSensorSensibility(final SensorMotionDaylightMicrowave sensorMotionDaylightMicrowave ,final int level, final IMsgCallBack callBack)
    {
        // Registered under 22, a different number from the 27 to 35 used by the other operations
        // here.
        OPGATTAdapter.getInstance().setTopCallBack(22,callBack);

        netType=1;
        BusinessManager.getInstance().setCurrentTarget(22);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd",""));
        if(OPScanAdapter.getInstance().getScanState() == 1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else
        {
            if(OPGATTAdapter.getInstance().getConnectState()==0)
            {
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else if(OPGATTAdapter.getInstance().getConnectState()==1)
            {
                // Unlike the batch and CCT methods, success here waits for the sensor command's
                // own callback, and that callback's code, info and data are forwarded.
                sensorMotionDaylightMicrowave.sendPirSensorSensibility(level, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {
                        callBack.onSuccess(code,info,data);
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {
                        // Any failure of the sensor command is reported as 901 with null info and
                        // data, so the device's own code is dropped; scan failures below keep
                        // their own codes.
                        callBack.onFail(901,null,null);
                    }
                });
            }
            else  //未连接
            {
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {
                        // After connecting, the same wrapping applies: success passes through
                        // unchanged, and failure becomes 901.
                        sensorMotionDaylightMicrowave.sendPirSensorSensibility(level, new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String info, List<?> data) {

                                callBack.onSuccess(code,info,data);
                            }

                            @Override
                            public void onFail(int code, String info, List<?> data) {
                                callBack.onFail(901,null,null);
                            }
                        });
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {
                        callBack.onFail(code,info,data);
                    }
                },10000,3);
            }
        }
    }

    /**
     * 查询智能设备参数
     * @param device 设备
     * @param paramBag 参数包
     * @param callBack 操作结果回调
     */
    public void querySmartDeviceParam(final BaseControlDevice device, final byte[] paramBag,final  IMsgCallBack callBack)
    {
        // Registered under 34.
        OPGATTAdapter.getInstance().setTopCallBack(34,callBack);

        netType=1;
        BusinessManager.getInstance().setCurrentTarget(34);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if(OPScanAdapter.getInstance().getScanState()==1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else
        {
            if(OPGATTAdapter.getInstance().getConnectState()==0)
            {
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else if(OPGATTAdapter.getInstance().getConnectState()==1)
            {
                // The caller's callback goes straight to queryAllSmartParam, so on this path both
                // success and failure come from the device query; this method reports nothing
                // further.
                device.queryAllSmartParam(paramBag, callBack);
            }
            else //未连接
            {
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {
                        // paramBag is passed exactly as given, with no length or null check here.
                        device.queryAllSmartParam(paramBag, callBack);
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {

                        callBack.onFail(code,info,data);
                    }
                },10000,3);
            }
        }
    }

    /**
     * 设备一个一个批量恢复出厂
     * @param devices 设备数组
     * @param callBack 操作结果回调
     */
    public void resetDevicesOneByOne(final List<BaseControlDevice> devices,final IMsgCallBack callBack)
    {
        // Registered under 35. Unlike the other operations, the early failures below also reset
        // the current target to -1.
        OPGATTAdapter.getInstance().setTopCallBack(35,callBack);
        netType=1;
        BusinessManager.getInstance().setCurrentTarget(35);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if(OPScanAdapter.getInstance().getScanState()==1)
        {
            // Resets the current target to -1 before reporting 903, so it does not stay at 35
            // after a refused call.
            setCurrentTarget(-1);
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else
        {
            if(OPGATTAdapter.getInstance().getConnectState()==0)
            {
                setCurrentTarget(-1);
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else
            {
                // Every connection state other than 0 is handed to doResetDevicesOneByOne with the
                // same list and callback. That includes the state that triggers scan-and-connect
                // in the other methods.
                doResetDevicesOneByOne(devices,callBack);
            }
        }
    }

}
