// Stand-in for the Ezviz SDK's hotspot Wi-Fi setup callbacks.
package com.videogo.wificonfig;

public class APWifiConfig {
    public abstract static class APConfigCallback {
        public abstract void onSuccess();

        public void onInfo(int code, String msg) {
        }

        public abstract void OnError(int code);
    }
}
