package pro.surveillance.i.comfortlifecompanion.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a key of a JSONObject, or gives the default when the key is missing or null. A value of
 * another type than asked ends in a ClassCastException.
 */
public abstract class JSONParserUtils {

    public static Object getObjectFromJsonObject(JSONObject json, String key, Object defaultValue) {
        Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return defaultValue;
        }
        return value;
    }

    public static String getStringFromJsonObject(JSONObject json, String key, String defaultValue) {
        return (String) getObjectFromJsonObject(json, key, defaultValue);
    }

    public static JSONObject getJsonObjectFromJsonObject(JSONObject json, String key, JSONObject defaultValue) {
        return (JSONObject) getObjectFromJsonObject(json, key, defaultValue);
    }

    public static JSONArray getJsonArrayFromJsonObject(JSONObject json, String key, JSONArray defaultValue) {
        return (JSONArray) getObjectFromJsonObject(json, key, defaultValue);
    }
}
