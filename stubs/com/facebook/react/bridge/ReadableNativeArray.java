// Stand-in for React Native's bridge: a JS array as the bridge hands it over (values as in ReadableNativeMap).
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Reads only ints, doubles, strings and maps by index; React Native's ReadableNativeArray also
 * reads booleans and arrays and offers isNull and getType.
 */
public class ReadableNativeArray implements ReadableArray {
    final ArrayList<Object> values = new ArrayList<>();

    ReadableNativeArray() {
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public int getInt(int index) {
        Object value = values.get(index);
        if (value == null) {
            throw new NoSuchKeyException("index " + index);
        }
        return ReadableNativeMap.checked(index, value, Double.class).intValue();
    }

    @Override
    public double getDouble(int index) {
        Object value = values.get(index);
        if (value == null) {
            throw new NoSuchKeyException("index " + index);
        }
        return ReadableNativeMap.checked(index, value, Double.class);
    }

    @Override
    public String getString(int index) {
        Object value = values.get(index);
        return value == null ? null : ReadableNativeMap.checked(index, value, String.class);
    }

    @Override
    public ReadableNativeMap getMap(int index) {
        Object value = values.get(index);
        return value == null ? null : ReadableNativeMap.checked(index, value, ReadableNativeMap.class);
    }

    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : values) {
            list.add(Arguments.toJava(value));
        }
        return list;
    }

    @Override
    public String toString() {
        return JSStandIn.toJson(this);
    }
}
