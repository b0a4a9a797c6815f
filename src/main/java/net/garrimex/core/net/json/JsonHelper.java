package net.garrimex.core.net.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers that never throw: text that is not an object or array gives an empty one.
 */
public class JsonHelper {

    public static JSONObject getJsonObject() {
        return new JSONObject();
    }

    public static JSONObject getJsonObject(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Text that is not a JSON array gives an empty array.
     */
    public static JSONArray getJsonArray(String json) {
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * A value org.json refuses, such as a NaN double, leaves the object unchanged without any
     * sign. A null value removes the key.
     */
    public static void put(JSONObject jsonObject, String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
        }
    }
}
