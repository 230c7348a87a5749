package app.chat3;

import android.content.SharedPreferences;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import app.prefs.AppPreferences;
import json.JsonUtils;

/**
 * The SDK's session: keys, settings and visitor state kept in the preferences, and the small conversions the
 * server's JSON needs.
 */
public final class ChatSession {

    private ChatSession() {
    }

    private static String pref(String key) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        return prefs == null ? null : prefs.getString(key, null);
    }

    /** The app's settings as the server last gave them (with the live department states merged in). */
    public static Hashtable getConfigData() {
        Object config = JsonUtils.parse(pref("android_channel"));
        return config instanceof Hashtable ? (Hashtable) config : new Hashtable();
    }

    /** Whether visitors may wait in a department's queue when no operator is free. */
    public static boolean isQueueEnabled() {
        return asBoolean(getConfigData().get("queue_enabled"));
    }

    /** The text of a JSON value; "" for a missing one. */
    public static String asString(Object value) {
        return value == null ? "" : value.toString();
    }

    /** A JSON number or numeric text as an int; 0 for a missing or unreadable one. */
    public static int asInt(Object value) {
        return (int) asLong(value);
    }

    /** A JSON number or numeric text as a long; 0 for a missing or unreadable one. */
    public static long asLong(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return value == null ? 0 : (long) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A JSON boolean or the text "true" in any case. */
    public static boolean asBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString().trim());
    }

    /** A file-name-safe key for a cache entry: the MD5 of the text in hex. */
    public static String toHashKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(asString(key).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(asString(key).hashCode());
        }
    }
}
