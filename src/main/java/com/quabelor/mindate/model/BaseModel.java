/*
 * Gives every server model static Gson parsing through JSONUtil, so a subclass's field names must
 * match the JSON keys for their values to be filled.
 */
package com.quabelor.mindate.model;

import com.google.gson.reflect.TypeToken;
import com.quabelor.util.JSONUtil;

import java.util.List;

/**
 * Base of the server models: Gson parsing, with field names as in the JSON.
 */
public class BaseModel {

    /** null for null, empty or malformed JSON. */
    public static <T> T parseModel(String json, Class<T> clazz) {
        return JSONUtil.parseModel(json, clazz);
    }

    /** A mutable list: empty for null or empty JSON, null for malformed JSON. */
    public static <T> List<T> parseList(String json, TypeToken<List<T>> type) {
        return JSONUtil.parseModelList(json, type);
    }
}
