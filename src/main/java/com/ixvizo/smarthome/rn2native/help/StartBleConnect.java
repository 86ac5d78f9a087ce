/*
 * Holds the connection parameters read by SigmeshHelp.parserStartBLEConnectParams. The constructor
 * gives every field a non-null or zero default, so absent keys still leave usable values. isSleep
 * is exact membership of a SKU in sleepClassSku.
 */
package com.ixvizo.smarthome.rn2native.help;

import java.util.ArrayList;

public class StartBleConnect {

    public ArrayList<Device> devices;//待连接的设备列表
    public String netWorkKey ;//网络秘钥
    public String appKey;//应用秘钥
    public int  ivIndex;
    public int  sequencesNo;
    public int  localAddress;
    public ArrayList<String> sleepClassSku;

    public StartBleConnect() {
        devices = new ArrayList<>();
        netWorkKey = "";
        appKey = "";
        ivIndex = 0;
        sequencesNo = 0;
        localAddress = 0;
        sleepClassSku = new ArrayList<>();
    }

    public static class Device {
        public String  mac;

        public Device() {
            mac = "";
        }
        @Override
        public String toString() {
            return "Device{" +
                    "mac='" + mac + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Numeric fields are printed inside quotes, and sleepClassSku is not included.
        return "StartBleConnect{" +
                "devices='" + devices.toString() + '\'' +
                ", netWorkKey='" + netWorkKey + '\'' +
                ", appKey='" + appKey + '\'' +
                ", ivIndex='" + ivIndex + '\'' +
                ", sequencesNo='" + sequencesNo + '\'' +
                ", localAddress='" + localAddress + '\'' +
                '}';
    }

    /**
     * Comparison uses String.equals through indexOf, so SKUs must match case and spacing exactly.
     */
    public boolean isSleep(String sku) {
        int index = sleepClassSku.indexOf(sku);

        if (index > -1) {
            return true;
        }
        return false;
    }
}
