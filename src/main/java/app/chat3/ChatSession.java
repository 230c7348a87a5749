package app.chat3;

import android.content.SharedPreferences;
import android.util.Log;

import java.math.BigInteger;
import java.net.HttpURLConnection;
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

    private static final String TAG = "LiveChat";

    private static String pref(String key) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        return prefs == null ? null : prefs.getString(key, null);
    }

    public static String getAppKey() {
        return pref("salesiq_appkey");
    }

    public static String getAccessKey() {
        return pref("salesiq_accesskey");
    }

    /** The visitor's id on the server, given with the app's settings and kept across a session reset. */
    public static String getVisitorId() {
        return pref("cvuid");
    }

    /** The name of the app's portal in server paths, given with the app's settings. */
    public static String getScreenName() {
        return pref("screenname");
    }

    /** Adds the headers every SDK request carries: the app's keys and the visitor's id. */
    public static HttpURLConnection addHeaders(HttpURLConnection connection) {
        if (getAppKey() != null) connection.setRequestProperty("x-appkey", getAppKey());
        if (getAccessKey() != null) connection.setRequestProperty("x-accesskey", getAccessKey());
        if (getVisitorId() != null) connection.setRequestProperty("x-visitor-id", getVisitorId());
        return connection;
    }

    public static HttpURLConnection applyRequestHeaders(HttpURLConnection connection) {
        return addHeaders(connection);
    }

    public static HttpURLConnection prepareConnection(HttpURLConnection connection) {
        return addHeaders(connection);
    }

    public static void log(String message) {
        if (ChatPrefs.debugMode) Log.d(TAG, message);
    }

    public static void logDebug(String message) {
        log(message);
    }

    public static void logException(Throwable error) {
        Log.e(TAG, String.valueOf(error.getMessage()), error);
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

    // Data layer: conversations (rows of SIQ_CONVERSATIONS) and message settings.

    private static java.util.List<app.state.Chat> chats(String where, String... args) {
        java.util.List<app.state.Chat> chats = new java.util.ArrayList<>();
        try (android.database.Cursor cursor = com.zoho.livechat.android.provider.ChatProvider.INSTANCE.rawQuery(
                "SELECT * FROM SIQ_CONVERSATIONS" + where + " ORDER BY LMTIME DESC, _id DESC", args)) {
            while (cursor.moveToNext()) chats.add(new app.state.Chat(cursor));
        }
        return chats;
    }

    /** The stored conversation with this chat id; null when there is none. */
    public static app.state.Chat getChat(String chatId) {
        java.util.List<app.state.Chat> found = chatId == null ? new java.util.ArrayList<>() : chats(" WHERE CHATID = ?", chatId);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every stored conversation, the latest changed first. */
    public static java.util.List<app.state.Chat> getAllChats() {
        return chats("");
    }

    /** The stored conversations whose question holds the filter (any case); all of them for a null or empty filter. */
    public static java.util.List<app.state.Chat> getConversations(String filter) {
        return filter == null || filter.isEmpty() ? getAllChats() : chats(" WHERE QUESTION LIKE ?", "%" + filter + "%");
    }

    /** Whether the app's settings let the visitor's reads be reported to the operator. */
    public static boolean isReadReceiptEnabled() {
        return asBoolean(getConfigData().get("read_receipts"));
    }
}
