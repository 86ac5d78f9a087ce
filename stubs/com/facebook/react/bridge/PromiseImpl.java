// Stand-in for React Native's bridge: the promise of one JS call. The first resolve or reject settles it,
// later ones are ignored; a value JS cannot take throws and leaves it unsettled. A rejection reaches JS
// as {code, message, userInfo, nativeStackAndroid}: code defaults to "EUNSPECIFIED", message to the
// throwable's, else "Error not specified.". Settling is recorded by JSStandIn.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
    private static final int STACK_FRAME_LIMIT = 50;

    private final String mCall;
    private boolean mSettled;
    private boolean mRejected;
    private Object mValue;

    public PromiseImpl(String call) {
        mCall = call;
    }

    @Override
    public void resolve(Object value) {
        if (mSettled) {
            return;
        }
        settle(false, Arguments.toJS(value));
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, null, throwable);
    }

    @Override
    public void reject(Throwable throwable) {
        reject(null, null, throwable);
    }

    @Override
    @Deprecated
    public void reject(String message) {
        reject(null, message, null);
    }

    private void reject(String code, String message, Throwable throwable) {
        if (mSettled) {
            return;
        }
        WritableNativeMap error = new WritableNativeMap();
        error.putString("code", code != null ? code : "EUNSPECIFIED");
        if (message == null) {
            message = throwable != null ? throwable.getMessage() : "Error not specified.";
        }
        error.putString("message", message);
        error.values.put("userInfo", null);
        WritableNativeArray stack = new WritableNativeArray();
        if (throwable != null) {
            StackTraceElement[] frames = throwable.getStackTrace();
            for (int i = 0; i < frames.length && i < STACK_FRAME_LIMIT; i++) {
                WritableNativeMap frame = new WritableNativeMap();
                frame.putString("class", frames[i].getClassName());
                frame.putString("file", frames[i].getFileName());
                frame.putInt("lineNumber", frames[i].getLineNumber());
                frame.putString("methodName", frames[i].getMethodName());
                stack.pushMap(frame);
            }
        }
        error.values.put("nativeStackAndroid", stack);
        settle(true, error);
    }

    private void settle(boolean rejected, Object value) {
        mSettled = true;
        mRejected = rejected;
        mValue = value;
        JSStandIn.deliver("Promise", rejected ? "reject" : "resolve", new Object[]{mCall, value});
    }

    public boolean isSettled() {
        return mSettled;
    }

    public boolean isRejected() {
        return mRejected;
    }

    /** The value JS got: the resolved value or the error object. */
    public Object getValue() {
        return mValue;
    }
}
