/*
 * Converts objects to and from JSON with one shared Gson instance, and turns Gson parse errors
 * into null results.
 */
package com.quabelor.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson conversions; field names are the JSON names.
 */
public class JSONUtil {

    /**
     * Gson is thread-safe, so one instance serves all callers.
     */
    private static final Gson GSON = new Gson();

    public static String objectToJson(Object object) {
        return GSON.toJson(object);
    }

    /** null for null, empty or malformed JSON. */
    public static <T> T parseModel(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** A mutable list: empty for null or empty JSON, null for malformed JSON. */
    public static <T> List<T> parseModelList(String json, TypeToken<List<T>> type) {
        try {
            // The TypeToken keeps the element type that erasure would lose, so Gson builds
            // elements of T rather than maps.
            List<T> list = GSON.fromJson(json, type.getType());
            return list != null ? list : new ArrayList<T>();
        } catch (JsonParseException e) {
            return null;
        }
    }
}
