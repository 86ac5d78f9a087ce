package com.ixvizo.sig.oppleblesiglib.util;

import com.google.gson.Gson;

/**
 * Entities to JSON by Gson.
 */
public class JsonUtils {
    private static final Gson GSON = new Gson();

    public static String EntityToJsonByGson(Object entity) {
        return GSON.toJson(entity);
    }
}
