// Stand-in for React Native's bridge: a JS object as the bridge hands it over. Values are null, Boolean,
// Double (every JS number), String, ReadableNativeMap or ReadableNativeArray, in insertion order.
// Missing keys: null from getString/getMap/getArray, NoSuchKeyException from getInt; a value of
// another type throws UnexpectedNativeTypeException; toString() is the object's JSON.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReadableNativeMap implements ReadableMap {
    final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    ReadableNativeMap() {
    }

    @Override
    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    @Override
    public String getString(String name) {
        return nullable(name, String.class);
    }

    @Override
    public int getInt(String name) {
        Object value = values.get(name);
        if (value == null) {
            throw new NoSuchKeyException(name);
        }
        return checked(name, value, Double.class).intValue();
    }

    @Override
    public ReadableNativeMap getMap(String name) {
        return nullable(name, ReadableNativeMap.class);
    }

    @Override
    public ReadableNativeArray getArray(String name) {
        return nullable(name, ReadableNativeArray.class);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            map.put(e.getKey(), Arguments.toJava(e.getValue()));
        }
        return map;
    }

    private <T> T nullable(String name, Class<T> type) {
        Object value = values.get(name);
        return value == null ? null : checked(name, value, type);
    }

    static <T> T checked(Object where, Object value, Class<T> type) {
        if (!type.isInstance(value)) {
            throw new UnexpectedNativeTypeException("Value for " + where + " cannot be cast from "
                    + value.getClass().getSimpleName() + " to " + type.getSimpleName());
        }
        return type.cast(value);
    }

    @Override
    public String toString() {
        return JSStandIn.toJson(this);
    }
}
