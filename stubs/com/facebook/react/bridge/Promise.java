// Stand-in for React Native's bridge: the promise a @ReactMethod settles for JS (PromiseImpl is the bridge's).
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);

    void reject(Throwable throwable);

    /** @deprecated JS gets code "EUNSPECIFIED". */
    @Deprecated
    void reject(String message);
}
