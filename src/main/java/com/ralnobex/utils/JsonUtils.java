/*
 * Reads typed fields from Gson JsonObjects and never lets an exception escape. A missing key, a
 * value of the wrong shape, a failed conversion or a null json all end in a default value. The
 * scalar getters return false, Double.MIN_VALUE, Integer.MIN_VALUE, Long.MIN_VALUE or "" as that
 * default. The two container getters return a new empty JsonArray or JsonObject, so callers can
 * chain lookups without null checks.
 */
package com.ralnobex.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class JsonUtils {

    public static boolean getBoolean(JsonObject json, String key) {
        boolean value = false;
        try {
            // A null json throws on this call. The catch turns that into the default, the same as
            // a failed conversion below.
            if (!json.isJsonNull()) {
                if (json.get(key) != null) {
                    value = json.get(key).getAsBoolean();
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return value;
    }

    public static double getDouble(JsonObject json, String key) {
        // Double.MIN_VALUE is the smallest positive double, not a negative one, so a caller
        // testing for absence must compare against it exactly.
        double value = Double.MIN_VALUE;
        try {
            if (!json.isJsonNull()) {
                if (json.get(key) != null) {
                    value = json.get(key).getAsDouble();
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return value;
    }

    public static int getInt(JsonObject json, String key) {
        int value = Integer.MIN_VALUE;
        try {
            if (!json.isJsonNull()) {
                if (json.get(key) != null) {
                    value = json.get(key).getAsInt();
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return value;
    }

    public static long getLong(JsonObject json, String key) {
        long value = Long.MIN_VALUE;
        try {
            if (!json.isJsonNull()) {
                if (json.get(key) != null) {
                    value = json.get(key).getAsLong();
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return value;
    }

    public static String getString(JsonObject json, String key) {
        // Absence is marked by an empty string, not null, so callers cannot tell a missing key
        // from a stored "".
        String value = "";
        try {
            if (!json.isJsonNull()) {
                if (json.get(key) != null) {
                    value = json.get(key).getAsString();
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return value;
    }

    public static JsonArray getJsonArray(JsonObject json, String key) {
        JsonArray subarr;
        try {
            if (json.get(key) == null) {
                subarr = new JsonArray();
            } else {
                // A JSON null or a non-array value throws here and falls to the catch, which gives
                // an empty array.
                subarr = json.get(key).getAsJsonArray();
            }
            if (subarr == null) {
                subarr = new JsonArray();
            }
        } catch (Exception e) {
            subarr = new JsonArray();
        }

        return subarr;
    }

    public static JsonObject getJsonObject(JsonObject json, String key) {
        JsonObject subObj;
        try {
            if (json.get(key) == null || json.get(key).isJsonNull()) {
                subObj = new JsonObject();
            } else {
                subObj = json.get(key).getAsJsonObject();
            }
            if (subObj == null) {
                subObj = new JsonObject();
            }
        } catch (Exception e) {
            subObj = new JsonObject();
        }

        return subObj;
    }
}
