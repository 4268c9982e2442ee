/*
 * Reads optional JSON values with non-null fallbacks: a missing or wrongly typed array or object
 * becomes a new empty one, and a missing or JSON null string becomes an empty string.
 */
package com.ralnobex.public_transport.lib.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    public static JSONArray optArray (JSONObject jsonObject, String jsonName) {
        JSONArray resultJSONArray = jsonObject.optJSONArray(jsonName);

        // The fallback is a new array that is not attached to jsonObject, so adding to it does not
        // change the source object.
        return resultJSONArray == null ? new JSONArray() : resultJSONArray;
    }

    public static JSONObject optObject (JSONObject jsonObject, String jsonName) {
        JSONObject resultJSONObject = jsonObject.optJSONObject(jsonName);

        return resultJSONObject == null ? new JSONObject() : resultJSONObject;
    }

    /**
     * The array is required: a missing key or a non-array value throws.
     */
    public static JSONArray getJSONArray(JSONObject jsonObject, String jsonName) throws JSONException {
        return jsonObject.getJSONArray(jsonName);
    }

    public static String optString(JSONObject jsonObject, String jsonName) {
        // isNull is checked first because optString alone turns a JSON null into the text "null";
        // other values are converted, e.g. 5 gives "5".
        return jsonObject.isNull(jsonName) ? "" : jsonObject.optString(jsonName);
    }
}
