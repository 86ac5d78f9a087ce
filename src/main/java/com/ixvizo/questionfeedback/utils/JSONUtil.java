/*
 * Gson helpers that read single values or lists from JSON text without failing on null or empty
 * input.
 */
package com.ixvizo.questionfeedback.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class JSONUtil {

    public static JsonElement parse(String json) {
        // Null or empty text gives JsonNull, which getString treats as no object and answers null.
        if (json == null || json.isEmpty()) {
            return JsonNull.INSTANCE;
        }
        return JsonParser.parseString(json);
    }

    /**
     * The value under key as text: a string or number as is, an object or array as JSON; null if absent.
     */
    public static String getString(JsonElement element, String key) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonElement value = element.getAsJsonObject().get(key);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        // Example: for {"a":1,"b":{"c":2}}, key a gives "1" and key b gives "{\"c\":2}".
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    public static String getString(String json, String key) {
        return getString(parse(json), key);
    }

    public static <T> List<T> parseToList(String json, Class<T> cls) {
        // Null or empty text yields an empty mutable list, not null.
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        // getParameterized builds List of cls at run time; a plain List.class would lose the
        // element type to erasure and yield map elements.
        return new Gson().fromJson(json, TypeToken.getParameterized(List.class, cls).getType());
    }
}
