// Stand-in for React Native's bridge: a JS object built in Java (numbers are kept as Double, as JS has them).
package com.facebook.react.bridge;

/**
 * Writes only strings, ints, doubles, maps and arrays; React Native's WritableNativeMap also has
 * putBoolean, putNull and merge.
 */
public class WritableNativeMap extends ReadableNativeMap implements WritableMap {
    public WritableNativeMap() {
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, (double) value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        if (value != null && !(value instanceof ReadableNativeMap)) {
            throw new IllegalArgumentException("Illegal type provided");
        }
        values.put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        if (value != null && !(value instanceof ReadableNativeArray)) {
            throw new IllegalArgumentException("Illegal type provided");
        }
        values.put(key, value);
    }
}
