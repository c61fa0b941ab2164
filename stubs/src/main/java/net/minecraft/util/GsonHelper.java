// Stand-in for Minecraft's JSON helpers: a missing key gives the default, a value of the wrong type throws.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {
    }

    private static JsonElement primitive(JsonObject json, String key, String expected, boolean number, boolean bool) {
        JsonElement e = json.get(key);
        boolean ok = e.isJsonPrimitive() && (number ? e.getAsJsonPrimitive().isNumber() : !bool || e.getAsJsonPrimitive().isBoolean());
        if (!ok) throw new JsonSyntaxException("Expected " + key + " to be a " + expected + ", was " + describe(e));
        return e;
    }

    private static String describe(JsonElement e) {
        if (e == null || e.isJsonNull()) return "null";
        if (e.isJsonArray()) return "an array";
        if (e.isJsonObject()) return "an object";
        if (e.getAsJsonPrimitive().isNumber()) return "a number";
        if (e.getAsJsonPrimitive().isBoolean()) return "a boolean";
        return "a string";
    }

    public static int getAsInt(JsonObject json, String key, int fallback) {
        return json.has(key) ? primitive(json, key, "Int", true, false).getAsInt() : fallback;
    }

    public static float getAsFloat(JsonObject json, String key, float fallback) {
        return json.has(key) ? primitive(json, key, "Float", true, false).getAsFloat() : fallback;
    }

    public static boolean getAsBoolean(JsonObject json, String key, boolean fallback) {
        // A value such as the string "true" throws here, while Minecraft's GsonHelper accepts any
        // JSON primitive for a boolean and lets Gson convert it.
        return json.has(key) ? primitive(json, key, "Boolean", false, true).getAsBoolean() : fallback;
    }

    public static String getAsString(JsonObject json, String key, String fallback) {
        return json.has(key) ? primitive(json, key, "string", false, false).getAsString() : fallback;
    }

    public static JsonObject getAsJsonObject(JsonObject json, String key, JsonObject fallback) {
        if (!json.has(key)) return fallback;
        JsonElement e = json.get(key);
        if (!e.isJsonObject()) throw new JsonSyntaxException("Expected " + key + " to be a JsonObject, was " + describe(e));
        return e.getAsJsonObject();
    }

    public static JsonArray getAsJsonArray(JsonObject json, String key, JsonArray fallback) {
        if (!json.has(key)) return fallback;
        JsonElement e = json.get(key);
        if (!e.isJsonArray()) throw new JsonSyntaxException("Expected " + key + " to be a JsonArray, was " + describe(e));
        return e.getAsJsonArray();
    }
}
