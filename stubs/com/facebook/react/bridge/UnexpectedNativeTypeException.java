// Stand-in for React Native's bridge: a map or array value read as another type than it holds.
package com.facebook.react.bridge;

public class UnexpectedNativeTypeException extends RuntimeException {
    public UnexpectedNativeTypeException(String msg) {
        super(msg);
    }
}
