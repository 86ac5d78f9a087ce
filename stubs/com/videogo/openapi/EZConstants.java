// Stand-in for the Ezviz SDK's constants: PTZ commands and actions, Wi-Fi setup states, player messages.
package com.videogo.openapi;

public class EZConstants {
    public enum EZPTZCommand { EZPTZCommandUp, EZPTZCommandDown, EZPTZCommandLeft, EZPTZCommandRight }

    public enum EZPTZAction { EZPTZActionSTART, EZPTZActionSTOP }

    public enum EZWifiConfigStatus {
        DEVICE_WIFI_CONNECTED(55), DEVICE_PLATFORM_REGISTED(60);

        public final int code;

        EZWifiConfigStatus(int code) {
            this.code = code;
        }
    }

    /** Messages the player sends its handler; a failure carries an ErrorInfo as obj. */
    public static class EZRealPlayConstants {
        public static final int MSG_REALPLAY_PLAY_SUCCESS = 102;
        public static final int MSG_REALPLAY_PLAY_FAIL = 103;
        public static final int MSG_REALPLAY_VOICETALK_SUCCESS = 113;
        public static final int MSG_REALPLAY_VOICETALK_FAIL = 114;
        public static final int MSG_REALPLAY_VOICETALK_STOP = 115;
        public static final int MSG_REMOTEPLAYBACK_PLAY_SUCCESS = 205;
        public static final int MSG_REMOTEPLAYBACK_PLAY_FAIL = 206;
    }
}
