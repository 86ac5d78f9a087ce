package com.ixvizo.sdk.util;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import com.ixvizo.sdk.device.BaseControlDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON to entity and back, by Gson.
 */
public class JsonUtils {
    private static final Gson GSON = new Gson();

    public static <T> T parseToEntity(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> List<T> parseToList(String json, Class<T> clazz) {
        List<T> list = new ArrayList<>();
        JsonArray array = JsonParser.parseString(json).getAsJsonArray();
        for (JsonElement element : array) {
            list.add(GSON.fromJson(element, clazz));
        }
        return list;
    }

    public static String EntityToJson(Object entity) {
        return GSON.toJson(entity);
    }

    public static String EntityToJsonByGson(Object entity) {
        return GSON.toJson(entity);
    }

    /**
     * The cloud keeps a device's JSON as a JSON string: a quoted, escaped text is unwrapped once. It is
     * fastjson's (uploadAllDevice); callers read it with Gson, so it is read back by fastjson and written
     * out as Gson's (byte arrays as numbers, field names).
     */
    public static String getJsonAfterDeal(String json) {
        if (json != null && json.trim().startsWith("\"")) {
            json = JsonParser.parseString(json).getAsString();
        }
        return json == null ? null : GSON.toJson(JSON.parseObject(json, BaseControlDevice.class));
    }
}
