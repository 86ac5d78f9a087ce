/*
 * Holds one scan filter parsed from a JS array entry: its network key, its colon-formatted device
 * MACs and the SKUs treated as sleep class. isSleep tests exact membership of a SKU in that list.
 */
package com.ixvizo.smarthome.rn2native.help;

import com.ixvizo.sig.oppleblesiglib.opplebean.BridgeDevice;

import java.util.ArrayList;

public class SigmeshFilter {
    public String netWorkKey;//网络秘钥
    public ArrayList<String> devices;
    public BridgeDevice bridgeDevice;
    /**
     * Set by SigmeshHelp.findSigmeshFilter on the filter it matches.
     */
    public boolean isNet;
    public ArrayList<String> sleepClassSku;

    public SigmeshFilter() {
        netWorkKey = "";
        devices = new ArrayList<>();
        isNet = false;
        sleepClassSku = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "SigmeshFilter{" +
                "netWorkKey='" + netWorkKey + '\'' +
                ", devices=" + devices +
                '}';
    }

    public boolean isSleep(String sku) {
        int index = sleepClassSku.indexOf(sku);

        if (index > -1) {
            return true;
        }
        return false;
    }
}
