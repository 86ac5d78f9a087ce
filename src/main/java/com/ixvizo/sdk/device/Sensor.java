/*
 * Base for sensor devices: it holds a list of sensor events, seeded with one event numbered 1, and
 * picks an icon from the on-state and online flags. DELETE removes the sensor locally, then chains
 * asynchronous reloads of areas and devices. After those it deletes the if-then rules tied to the
 * first event's group number and finally syncs all data, reporting the outcome through the
 * callback.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.bleinterface.IHttpCallBack;
import com.ixvizo.sdk.bleinterface.IMethod_Sensor;
import com.ixvizo.sdk.bleinterface.IMethod_Settings;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.manger.AreaManager;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.model.DeviceIfttt;
import com.ixvizo.sdk.model.SensorEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class Sensor extends BaseControlDevice implements IMethod_Sensor,IMethod_Settings {

    /**
     * With an empty list, DELETE removes no if-then rules, since it matches on the first event's
     * group number.
     */
    private List<SensorEvent> sensorEvents = new ArrayList<SensorEvent>();

    public static final int VALUE_REPORTING_RULE_SLOW = 1;
    public static final int VALUE_REPORTING_RULE_MEDIUM = 2;
    public static final int VALUE_REPORTING_RULE_FAST = 3;
    public static final int VALUE_REPORTING_RULE_FILTER = 4;

    public Sensor() {

        SensorEvent sensorEvent = new SensorEvent();
        sensorEvent.setEventNo(1);
        getSensorEvents().add(sensorEvent);
    }

    /**
     * Returns the offline icon only when onStatus is true and the device is offline; every other
     * combination yields the on icon.
     */
    public int getImage(boolean onStatus) {
        if (onStatus) {
            if (isOnline()) {
                return R.drawable.icon_sensor_on;
            } else {
                return R.drawable.icon_sensor_offline;
            }
        } else {
            return R.drawable.icon_sensor_on;
        }
    }

    /**
     * Deletes locally first, then reloads areas and devices, then removes rules for this sensor,
     * then syncs. If either reload fails, the failure is passed to the callback.
     */
    public void DELETE(final IMsgCallBack callBack, boolean isThorough) {
        // Local removal happens before any reload, so a later failure reported to the callback
        // leaves the sensor already gone from the database and the device manager.
        DataBaseUtil.deleteDevice(Sensor.this);
        DeviceManager.getInstance().removeBleDevice(Sensor.this);

        try {
            // Blocks the calling thread for 500 ms before the area reload starts.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        AreaManager.getInstance().init(new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String msg, List<?> o) {

                DeviceManager.getInstance().initBleList(new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> o) {

                        List<DeviceIfttt> baseControlDeviceIftttList = DataBaseUtil.getBaseControlDeviceIftttList();
                        for (int i = 0; i < baseControlDeviceIftttList.size(); i++) {
                            // A rule belongs to this sensor when its sensor group number equals
                            // that of the first sensor event.
                            if (getSensorEvents().size() > 0 && baseControlDeviceIftttList.get(i).getSensorGpNo() == getSensorEvents().get(0).getGpNo()) {
                                //删除if then
                                DataBaseUtil.deleteBaseControlDeviceIfttt(baseControlDeviceIftttList.get(i));
                                //根据ruleInstance,删除其他关联if then
                                if (baseControlDeviceIftttList.get(i).getRuleInstID() != 0) {
                                    // A nonzero rule instance ID also removes the other if-then
                                    // rows that share that ID and sensor group number.
                                    DataBaseUtil.deleteIftttByRuleInstIdAndSensor(baseControlDeviceIftttList.get(i).getRuleInstID(), baseControlDeviceIftttList.get(i).getSensorGpNo());
                                }
                            }
                        }

                        // Both outcomes of the sync wait 500 ms on the callback thread before
                        // reporting.
                        BusinessManager.getInstance().updateAllDatas(new IHttpCallBack() {
                            @Override
                            public void onSuccess(JSONObject response, String msg) {
                                // 延迟500毫秒
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                callBack.onSuccess(200, null, null);
                            }

                            @Override
                            public void onFail(int erroCode, String errorMsg) {
                                // 延迟500毫秒
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Only error codes 104 and 131 are reported as failures; any other
                                // sync error is reported as success with code 200, the same as a
                                // successful sync.
                                if (erroCode == 104 || erroCode == 131)
                                    callBack.onFail(erroCode, null, null);
                                else
                                    callBack.onSuccess(200, null, null);
                            }
                        });
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> o) {
                        callBack.onFail(code, msg, o);
                    }
                });
            }

            @Override
            public void onFail(int code, String msg, List<?> o) {
                callBack.onFail(code, msg, o);
            }
        });
    }

    /**
     * Returns the live list, so adding to it changes which events DELETE and other callers see.
     */
    public List<SensorEvent> getSensorEvents() {
        return sensorEvents;
    }

    public void setSensorEvents(List<SensorEvent> sensorEvents) {
        this.sensorEvents = sensorEvents;
    }
}
