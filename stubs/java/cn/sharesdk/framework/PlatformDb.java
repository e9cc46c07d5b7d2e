/* Stand-in for ShareSDK's account store: the signed-in user's fields in a map (stubs/, not the real SDK). */
package cn.sharesdk.framework;

import org.json.JSONObject;

import java.util.HashMap;

public class PlatformDb {

    /**
     * Held in memory per object, unlike ShareSDK's PlatformDb, which keeps the account across
     * runs.
     */
    private final HashMap<String, String> data = new HashMap<String, String>();

    /** A null value removes the field, as in JSON. */
    public void put(String key, String value) {
        if (value == null) {
            data.remove(key);
        } else {
            data.put(key, value);
        }
    }

    public String get(String key) {
        return data.get(key);
    }

    public void clear() {
        data.clear();
    }

    public String getUserId() {
        return get("userID");
    }

    public String getUserName() {
        return get("nickname");
    }

    public String getUserIcon() {
        return get("icon");
    }

    public String getUserGender() {
        return get("gender");
    }

    /** All fields as a JSON object. */
    public String exportData() {
        return new JSONObject(data).toString();
    }
}
