// Stand-in for React Native's bridge: a map read of a key that is missing (or null) where a value is required.
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {
    public NoSuchKeyException(String msg) {
        super(msg);
    }
}
