package com.ixvizo.sdk.bleinterface;

import java.util.List;

/**
 * Result of a BLE command or a local (database) operation.
 */
public interface IMsgCallBack {
    void onSuccess(int code, String msg, List<?> data);

    void onFail(int code, String msg, List<?> data);
}
