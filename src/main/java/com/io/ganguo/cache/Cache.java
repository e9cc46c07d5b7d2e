/*
 * Declares a key-value store for strings and numbers, with an optional lifetime per entry and a
 * full clear.
 */
package com.io.ganguo.cache;

public interface Cache {

    void put(String key, String data);

    void put(String key, Number data);

    void put(String key, String data, int cacheTime);

    void put(String key, Number data, int cacheTime);

    String getString(String key);

    Number getNumber(String key);

    void clear();
}
