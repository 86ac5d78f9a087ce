/*
 * Declares the mesh commands that a device implements: room membership, groups, scenes, smart
 * parameters, reset, reboot, on/off, naming, state checks and OTA. Most of them report their
 * result through an IMsgCallBack.
 */
package com.ixvizo.sdk.bleinterface;

/**
 * Commands every mesh device takes.
 */
public interface IMethod_Device {
    void JOIN_ROOM(IMsgCallBack callBack);

    void QUIT_ROOM(IMsgCallBack callBack);

    /**
     * CHOOSE, sendReboot and dealSmartParam take no callback, so a caller gets no result from
     * them.
     */
    void CHOOSE();

    void sendAddGroup(int group, int groupbrightness, IMsgCallBack callBack);

    void sendDelGroup(int group, IMsgCallBack callBack);

    void dealSmartParam(byte[] value);

    void queryAllSmartParam(byte[] keys, IMsgCallBack callBack);

    void setAllSmartParam(int[] keys, byte[][] values, int[] valueLength, boolean isSupportKVVProtocol, IMsgCallBack callBack);

    void sendReboot();

    void sendAddUpdateScene(int sceneid, IMsgCallBack callBack);

    void sendDelScene(int sceneid, IMsgCallBack callBack);

    void sendCallScene(int sceneid, IMsgCallBack callBack);

    void sendReset(int backMode, IMsgCallBack callBack, boolean updateToCloud);

    void sendDeviceOpenClose(int state, IMsgCallBack callBack);

    void sendQueryDeviceName(IMsgCallBack callBack);

    void sendAlterDeviceName(String deviceName, IMsgCallBack callBack);

    boolean IS_STATE_NORMAL();

    boolean IS_STATE_FAULT();

    boolean IS_STATE_LIEF_END();

    void sendOta(IMsgCallBack callback);
}
