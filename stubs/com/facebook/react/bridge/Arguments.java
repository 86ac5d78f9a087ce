// Stand-in for React Native's bridge: builds bridge maps and arrays, converts Java values to JS values
// and checks what may be sent to JS (as RN's fromJavaArgs: null, Boolean, Integer, Double, Float,
// String, WritableNativeMap, WritableNativeArray; anything else throws).
package com.facebook.react.bridge;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /** Numbers become Double; nested Map, List, arrays and Bundles become maps and arrays. */
    public static WritableNativeMap makeNativeMap(Map<String, Object> objects) {
        WritableNativeMap map = new WritableNativeMap();
        if (objects != null) {
            for (Map.Entry<String, Object> e : objects.entrySet()) {
                map.values.put(e.getKey(), makeNativeObject(e.getValue()));
            }
        }
        return map;
    }

    public static WritableMap fromBundle(Bundle bundle) {
        WritableNativeMap map = new WritableNativeMap();
        for (String key : bundle.keySet()) {
            map.values.put(key, makeNativeObject(bundle.get(key)));
        }
        return map;
    }

    static Object makeNativeObject(Object object) {
        if (object == null || object instanceof String || object instanceof Boolean
                || object instanceof ReadableNativeMap || object instanceof ReadableNativeArray) {
            return object;
        }
        if (object instanceof Number) {
            return ((Number) object).doubleValue();
        }
        if (object instanceof Bundle) {
            return fromBundle((Bundle) object);
        }
        if (object instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) object;
            return makeNativeMap(map);
        }
        WritableNativeArray array = new WritableNativeArray();
        if (object instanceof Collection) {
            for (Object o : (Collection<?>) object) {
                array.values.add(makeNativeObject(o));
            }
        } else if (object.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(object); i++) {
                array.values.add(makeNativeObject(Array.get(object, i)));
            }
        } else {
            throw new IllegalArgumentException("Could not convert " + object.getClass());
        }
        return array;
    }

    /** Checks one value handed to JS (promise result, event payload, JS module argument). */
    static Object toJS(Object argument) {
        if (argument == null) {
            return null;
        }
        Class<?> c = argument.getClass();
        if (c == Boolean.class || c == String.class
                || c == WritableNativeMap.class || c == WritableNativeArray.class) {
            return argument;
        }
        if (c == Integer.class || c == Double.class || c == Float.class) {
            return ((Number) argument).doubleValue();
        }
        throw new RuntimeException("Cannot convert argument of type " + c);
    }

    /** A bridge value as plain Java: maps become HashMap, arrays ArrayList. */
    static Object toJava(Object value) {
        if (value instanceof ReadableNativeMap) {
            return ((ReadableNativeMap) value).toHashMap();
        }
        if (value instanceof ReadableNativeArray) {
            return ((ReadableNativeArray) value).toArrayList();
        }
        return value;
    }
}
