package app.chat3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.zoho.livechat.android.listeners.OpenArticleListener;
import com.zoho.livechat.android.listeners.OperatorImageListener;
import com.zoho.livechat.android.listeners.RegisterListener;
import com.zoho.livechat.android.listeners.SalesIQListener;
import com.zoho.livechat.android.listeners.UnRegisterListener;
import com.zoho.livechat.android.operation.SalesIQApplicationManager;
import com.zoho.livechat.android.provider.ChatProvider;
import com.zoho.livechat.android.provider.Contracts;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.ApiConfig;
import app.conversations.ConversationsUtil;
import app.http.HttpUtils;
import app.livechat.R;
import app.livechat.SalesIQ;
import app.store.MessageStore;
import app.prefs.AppPreferences;
import app.state.Article;
import app.state.Category;
import app.state.Chat;
import app.util.StreamUtils;
import app.util.TimeUtils;
import config.ConversationType;
import json.JsonUtils;
import utils.PushRegisterRequest;

/**
 * The SDK's session: keys, settings and visitor state kept in the preferences, and the small conversions the
 * server's JSON needs.
 */
public final class ChatSession {

    private ChatSession() {
    }

    private static final String TAG = "LiveChat";

    /**
     * Null when the preferences are not ready or the key is absent. Every getter built on this has
     * the same rule.
     */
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
        // Each header is set only when its value is stored. A missing key sends no header rather
        // than an empty one.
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
        // Logcat gets the line only in debug mode, but the line is always kept for getLogs.
        if (ChatPrefs.debugMode) Log.d(TAG, message);
        ChatPrefs.addLog(message);
    }

    public static void logDebug(String message) {
        log(message);
    }

    public static void logException(Throwable error) {
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }

    /** The app's settings as the server last gave them (with the live department states merged in). */
    public static Hashtable getConfigData() {
        // Anything that is not a JSON object, including unset or unreadable text, gives an empty
        // table. Every setting read from it then takes its missing value: false, 0 or "".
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
        // The cast keeps the low 32 bits of the long, e.g. 4294967297 gives 1.
        return (int) asLong(value);
    }

    public static int toInt(Object value) {
        return asInt(value);
    }

    public static String toStringValue(Object value) {
        return asString(value);
    }

    /** A JSON number or numeric text as a long; 0 for a missing or unreadable one. */
    public static long asLong(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            // Text is read as a double and then truncated: "12.9" gives 12 and "1e3" gives 1000.
            // Text beyond the long range gives Long.MAX_VALUE or Long.MIN_VALUE.
            return value == null ? 0 : (long) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A JSON boolean or the text "true" in any case. */
    public static boolean asBoolean(Object value) {
        // Only "true", in any case and with surrounding spaces, is true. "1" and "yes" are false.
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString().trim());
    }

    /** A file-name-safe key for a cache entry: the MD5 of the text in hex. */
    public static String toHashKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(asString(key).getBytes(StandardCharsets.UTF_8));
            // BigInteger drops leading zeros, so %032x pads the key back to 32 hex digits. Signum
            // 1 keeps the number positive.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this decimal, possibly negative, key is not
            // expected to be used.
            return String.valueOf(asString(key).hashCode());
        }
    }

    /**
     * One minute, in milliseconds.
     */
    private static final long REFRESH_INTERVAL = 60 * 1000L;
    private static boolean initialized;

    public static String getPortalName() {
        return pref("portalname");
    }

    public static String getPortalId() {
        return pref("portalid");
    }

    public static String getAppId() {
        return pref("appid");
    }

    /** Whether these keys differ from the ones the SDK was started with. */
    public static boolean hasAppKeyChanged(String appKey, String accessKey) {
        // Null keys compare as "". A null key therefore counts as changed against a stored key,
        // and also when no key is stored at all.
        return !asString(appKey).equals(getAppKey()) || !asString(accessKey).equals(getAccessKey());
    }

    /** Called once SalesIQ.init has started the SDK's manager. */
    public static void onInitialized() {
        initialized = true;
    }

    /** The visitor's session on the server in this process, as the app's settings named it; null before and after. */
    private static String sessionPath;

    /** Called when the app's settings have named the visitor's session: portal and visitor id. */
    public static void startSession(String screenName, String visitorId) {
        // E.g. "demo" and "v1" give "/visitor/v2/demo/visitors/v1".
        sessionPath = "/visitor/v2/" + screenName + "/visitors/" + visitorId;
    }

    /** The server path of the running session ("/visitor/v2/{portal}/visitors/{visitor}"), kept until it ends. */
    public static String getSessionPath() {
        return sessionPath;
    }

    public static void endSession() {
        sessionPath = null;
    }

    /** Whether the visitor has a session on the server, started by the app's settings and not ended by a logout. */
    public static boolean isSessionActive() {
        return sessionPath != null;
    }

    /** Whether the app is switched on in its settings on the server. */
    public static boolean isEnabled() {
        return asBoolean(getConfigData().get("enabled"));
    }

    /** Whether an operator of some department is available, as the last presence check found. */
    public static boolean isOnline() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        return prefs != null && prefs.getBoolean("embedstatus", false);
    }

    /** Whether a stored time is old enough for its data to be fetched again. */
    public static boolean isRefreshRequired(long lastTime) {
        // True when more than 60 000 ms have passed. A lastTime of 0 (never stored) is always old
        // enough.
        return TimeUtils.getCurrentTime() - lastTime > REFRESH_INTERVAL;
    }

    public static String getFcmId() {
        return pref("fcmid");
    }

    public static boolean isTestDevice() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        return prefs != null && prefs.getBoolean("istestdevice", false);
    }

    /** This installation of the host app, created on first use. */
    public static String getInstallationId() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        // Unlike pref, this needs the preferences to be ready.
        String id = prefs.getString("installation_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // The value is visible to the next read at once, even though apply writes to disk in
            // the background, so the id stays the same from the first call on.
            prefs.edit().putString("installation_id", id).apply();
        }
        return id;
    }

    /** The visitor's tracking id that the app's settings gave. */
    public static String getZldp() {
        return pref("zldp");
    }

    /** The visitor's name as the host app or the visitor gave it; with useDefault, "Visitor" when none was given. */
    public static String getSavedName(boolean useDefault) {
        String name = pref("livechatname");
        // With useDefault false, null comes back when no name is stored.
        return name == null && useDefault ? "Visitor" : name;
    }

    public static String getDisplayName() {
        return getSavedName(true);
    }

    /** The email for the visitor's chats: the one set through ChatApi, else the visitor's own. */
    public static String getVisitorEmail() {
        String email = ChatQueueHelper.VisitorEmail.getInstance().get();
        // The email set through ChatApi wins over the visitor's stored one.
        return email != null ? email : pref("livechatemail");
    }

    /** The host app's id for the visitor, set by registerUser; null removes it. */
    public static void setUserId(String userId) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        if (prefs != null) prefs.edit().putString("userid", userId).apply();
    }

    /**
     * Registers the visitor under the host app's user id (userId given, told through registerListener), or returns a
     * registered visitor to an anonymous one (userId null, told through unRegisterListener; the local session is then
     * reset and a new one starts). Returns whether a request was made: without a session on the server there is nothing to tell it.
     */
    public static boolean registerVisitor(String userId, RegisterListener registerListener, UnRegisterListener unRegisterListener) {
        // Without a session no request is sent, and a register listener fails at once with 500.
        if (!isSessionActive()) {
            if (registerListener != null) registerListener.onFailure(500, "mobilisten not initialized");
            return false;
        }
        // Every listener call below is posted to the main thread.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Map<String, String> form = new HashMap<>();
                if (userId != null) form.put("user_id", userId);
                // Register sends user_id. Unregister sends an empty form.
                HttpUtils.Reply reply = HttpUtils.send("POST", "/visitor/v2/" + getScreenName() + "/visitors/" + (userId != null ? "register" : "unregister"), form);
                if (!reply.isSuccess()) {
                    main.post(() -> {
                        if (registerListener != null) registerListener.onFailure(reply.errorCode(), reply.errorMessage());
                        if (unRegisterListener != null) unRegisterListener.onFailure(reply.errorCode(), reply.errorMessage());
                    });
                    return;
                }
                if (userId != null) {
                    // commit, rather than apply, writes on this background thread, so the new
                    // visitor id is stored before onSuccess is posted.
                    AppPreferences.getPreferences().edit().putString("userid", userId)
                            .putString("cvuid", asString(reply.data().get("visitor_id"))).commit();
                }
                main.post(() -> {
                    if (registerListener != null) registerListener.onSuccess();
                    if (unRegisterListener != null) {
                        // The session is reset before the listener hears, so the listener already
                        // sees the new anonymous session.
                        SalesIQ.resetSession(MobilistenInitProvider.getAppContext());
                        unRegisterListener.onSuccess();
                    }
                });
            } catch (Exception e) {
                logException(e);
                main.post(() -> {
                    // Any exception here, not only a network failure, is reported as 600.
                    if (registerListener != null) registerListener.onFailure(600, "no network connection");
                    if (unRegisterListener != null) unRegisterListener.onFailure(600, "no network connection");
                });
            }
        }, "livechat-register").start();
        return true;
    }

    /** Removes the device's push token on the server, then runs then. */
    public static void unregisterPush(Runnable then) {
        new PushRegisterRequest(getScreenName(), getVisitorId(), null, false, then).send();
    }

    /** Whether the help articles were last synced long enough ago (or never) to be fetched again. */
    public static boolean isArticleSyncNeeded() {
        // Needs the preferences to be ready. A device that never synced reads 0, so a sync is
        // needed.
        return isRefreshRequired(AppPreferences.getPreferences().getLong("article_sync_time", 0));
    }

    /** The stored articles of one category, or all of them for a null category, in the order they were stored. */
    public static ArrayList<Article> getArticles(String categoryId) {
        ArrayList<Article> articles = new ArrayList<>();
        // ORDER BY _id returns the articles in the order they were inserted. The cursor is closed
        // by the try block.
        try (Cursor cursor = categoryId == null
                ? ChatProvider.INSTANCE.rawQuery("SELECT * FROM SIQ_ARTICLES ORDER BY _id")
                : ChatProvider.INSTANCE.rawQuery("SELECT * FROM SIQ_ARTICLES WHERE CATEGORY_ID = ? ORDER BY _id", new String[]{categoryId})) {
            while (cursor.moveToNext()) {
                articles.add(new Article(cursor));
            }
        }
        return articles;
    }

    /** Whether any stored article belongs to the category. */
    public static boolean isValidCategoryId(String categoryId) {
        // LIMIT 1 is enough, since only whether a row exists matters.
        try (Cursor cursor = ChatProvider.INSTANCE.rawQuery("SELECT _id FROM SIQ_ARTICLES WHERE CATEGORY_ID = ? LIMIT 1", new String[]{categoryId})) {
            return cursor.moveToFirst();
        }
    }

    /** Deletes the stored articles of one category, or all of them for a null category. */
    public static void deleteArticles(String categoryId) {
        // A null selection deletes every row of the table.
        ChatProvider.INSTANCE.delete(MobilistenInitProvider.getAppContext().getContentResolver(), Contracts.ArticlesContract.CONTENT_URI,
                categoryId == null ? null : "CATEGORY_ID = ?", categoryId == null ? null : new String[]{categoryId});
    }

    /** Opens the article screen for the article. */
    public static void openArticle(Activity activity, String articleId, OpenArticleListener listener) {
        Context context = activity != null ? activity : MobilistenInitProvider.getAppContext();
        Intent intent = new Intent(context, ArticlesActivity.class);
        intent.putExtra("article_id", articleId);
        // Outside an activity the application context starts the screen, and the platform requires
        // FLAG_ACTIVITY_NEW_TASK for that.
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // onSuccess is called once the start is asked for, not when the screen shows.
        if (listener != null) listener.onSuccess();
    }

    /** Fetches the image of the operator who would take the department's chat, for the listener (on the main thread). */
    public static void fetchOperatorImage(String departmentId, Boolean chatMode, OperatorImageListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = addHeaders((HttpURLConnection) new URL(ApiConfig.getBaseUrl()
                        + "/visitor/v2/" + getScreenName() + "/departments/" + departmentId + "/operatorimage").openConnection());
                // Connecting and reading each time out after 30 seconds.
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                    Drawable drawable = new BitmapDrawable(MobilistenInitProvider.getAppContext().getResources(), bitmap);
                    main.post(() -> listener.onSuccess(drawable));
                } else {
                    // The message of the error body's "error" object is passed on. Any other body
                    // gives "no operator image".
                    Object body = JsonUtils.parse(StreamUtils.readString(connection.getErrorStream()));
                    Object error = body instanceof Hashtable ? ((Hashtable) body).get("error") : null;
                    String message = error instanceof Hashtable ? asString(((Hashtable) error).get("message")) : "no operator image";
                    main.post(() -> listener.onFailure(status, message));
                }
            } catch (Exception e) {
                logException(e);
                // Any exception, including one while decoding, is reported as 600.
                main.post(() -> listener.onFailure(600, "no network connection"));
            }
        }, "livechat-operator-image").start();
    }

    /** Tells the host app's listener (SalesIQ.setListener) of an SDK event, on the main thread. */
    public static void triggerEvent(String event, Object data, Object extra) {
        SalesIQListener listener = SalesIQ.getListener();
        if (listener != null) {
            // The listener is read now. The event reaches it later, on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> listener.onEvent(event, data, extra));
        }
    }

    // Real-time connection (PexManager)

    /** The app's portal key, as the app's settings give it. */
    public static String getPortalKey() {
        return pref("portalkey");
    }

    /** The host app's version name; null when it has none. */
    public static String getAppVersion() {
        Context context = MobilistenInitProvider.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // Public API: which conversations are open, and opening the chat screen.

    /** Whether a conversation has ended (status 3 or 4) rather than still being open. */
    private static boolean isClosed(Chat chat) {
        return chat.getStatus() == 3 || chat.getStatus() == 4;
    }

    /** The visitor's conversations of one type: still open, or ended. */
    public static List<Chat> getChats(ConversationType type) {
        List<Chat> chats = new ArrayList<>();
        for (Chat chat : getAllChats()) {
            // A closed chat is kept only for CLOSED, and an open one for any other type.
            if (isClosed(chat) == (type == ConversationType.CLOSED)) chats.add(chat);
        }
        return chats;
    }

    public static List<String> getOpenChatIds() {
        List<String> ids = new ArrayList<>();
        for (Chat chat : getChats(ConversationType.OPEN)) ids.add(chat.getId());
        return ids;
    }

    public static List<String> getClosedChatIds() {
        List<String> ids = new ArrayList<>();
        for (Chat chat : getChats(ConversationType.CLOSED)) ids.add(chat.getId());
        return ids;
    }

    /** The conversations as the host app receives them. */
    public static ArrayList<Chat> toConversations(List<Chat> chats) {
        return new ArrayList<>(chats);
    }

    /** Whether the app's settings cap the visitor's open conversations and the cap is reached. */
    public static boolean isChatLimitReached() {
        int limit = asInt(getConfigData().get("max_open_chats"));
        // A missing or 0 limit means no cap. E.g. a limit of 2 with 2 open chats is reached.
        return limit > 0 && getOpenChatIds().size() >= limit;
    }

    /** Whether the host app lets the visitor chat (SalesIQ.ChatApi.setChatVisibility; allowed until it says no). */
    public static boolean isChatAllowed() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        // Chat is allowed when the preferences are not ready or the value was never set.
        return prefs == null || prefs.getBoolean("chat_visibility", true);
    }

    public static boolean isAppActive() {
        return isEnabled();
    }

    /** Whether the server has not blocked this visitor. */
    public static boolean isVisitorAllowed() {
        return !asBoolean(getConfigData().get("visitor_blocked"));
    }

    /** Whether a new chat can start: an operator is online, or the app takes offline messages. */
    public static boolean canStartChat() {
        return isOnline() || asBoolean(getConfigData().get("offline_messages"));
    }

    /** A stored conversation can be shown without a network; a new one cannot. */
    public static boolean canOpenOffline(Chat chat) {
        return chat != null;
    }

    /** Drops the placeholder row of a chat that was never started. */
    public static void resetTempChat() {
        ChatProvider.INSTANCE.delete(MobilistenInitProvider.getAppContext().getContentResolver(),
                Contracts.ConversationsContract.CONTENT_URI, "CHATID = ?", new String[]{"temp_chid"});
    }

    private static void startChatActivity(Activity activity, String chatId, String question, Bundle extras) {
        Context context = activity != null ? activity : MobilistenInitProvider.getAppContext();
        Intent intent = new Intent(context, ChatActivity.class);
        // Extras go in first, so the chid and question below override any same keys in them.
        if (extras != null) intent.putExtras(extras);
        intent.putExtra("chid", chatId);
        if (question != null) intent.putExtra("question", question);
        intent.putExtra("mode", "SINGLETASK");
        // Outside an activity, FLAG_ACTIVITY_NEW_TASK is required, as in openArticle.
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens the chat screen on a stored conversation. */
    public static void openChat(String chatId) {
        SalesIQApplicationManager manager = SalesIQ.getApplicationManager();
        startChatActivity(manager != null ? manager.getCurrentActivity() : null, chatId, null, null);
    }

    /** Opens the chat screen on a new chat that starts with the message. */
    public static void openChatWithQuestion(Activity activity, String message) {
        startChatActivity(activity, "temp_chid", message, null);
    }

    /** Opens the chat screen on the latest open conversation, or on a new chat. */
    public static void openChatScreen(Activity activity) {
        List<String> open = getOpenChatIds();
        // Open chats keep getAllChats' order, latest changed first, so index 0 is the latest one.
        startChatActivity(activity, open.isEmpty() ? "temp_chid" : open.get(0), null, null);
    }

    /**
     * Opens the chat screen with the defaults the host app set (config): on a new chat when newChat, else on the
     * latest open conversation when there is one; openConversations first shows the visitor's conversations.
     */
    public static void launchChat(Activity activity, boolean openConversations, boolean newChat, Bundle config) {
        List<String> open = getOpenChatIds();
        // The copy keeps "show_conversations" out of the host app's own bundle.
        Bundle extras = new Bundle(config);
        extras.putBoolean("show_conversations", openConversations);
        // newChat wins. With no open chat, a new chat starts anyway.
        startChatActivity(activity, newChat || open.isEmpty() ? "temp_chid" : open.get(0), null, extras);
    }

    // The chat screen (app/chat2/ChatFragment): its settings, its visitor and its session, as the app's settings and
    // the preferences hold them.

    /** Where the camera writes the photo the visitor takes for the chat. */
    public static Uri cameraUri;

    /** The id this device's visitor has in messages ("avuid"). */
    public static String getAvuid() {
        return pref("avuid");
    }

    /** The visitor's real-time session ("sid"), which the chat's requests name. */
    public static String getSessionId() {
        return pref("sid");
    }

    public static String getSessionKey() {
        return getSessionId();
    }

    /** The visitor as the sender of messages: the device's id in messages, and the visitor's name. */
    public static String getSenderId() {
        return getAvuid();
    }

    public static String getSenderName() {
        return getDisplayName();
    }

    public static String getVisitorName() {
        return getDisplayName();
    }

    public static Chat getChatById(String chatId) {
        return getChat(chatId);
    }

    public static Chat findChatById(String chatId) {
        return getChat(chatId);
    }

    /** A time (ms) as the text that a message's unique id holds. */
    public static String getString(long time) {
        return String.valueOf(time);
    }

    /** A duration in seconds as an int, capped at Integer.MAX_VALUE. */
    public static int getInteger(long value) {
        // Clamped both ways, e.g. 3000000000 gives 2147483647 and -3000000000 gives -2147483648.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    /** The seconds left of a wait of duration seconds that started at startTime (server time, ms). */
    public static int getRemainingSeconds(long startTime, int duration) {
        // E.g. a duration of 60 started 15 500 ms ago gives 60 - 15 = 45, since the division drops
        // the 500 ms. The result turns negative once the wait is over.
        return getInteger(duration - (TimeUtils.getServerTime() - startTime) / 1000);
    }

    /** How long a new chat waits for an operator (seconds). */
    public static long getWaitTime() {
        return getWaitingTime();
    }

    public static long getChatWaitTime() {
        return getWaitingTime();
    }

    /** How the app's chats run ("chat_mode" of the app's settings). */
    public static String getChatMode() {
        String mode = asString(getConfigData().get("chat_mode"));
        // A missing or empty mode reads as "default".
        return mode.isEmpty() ? "default" : mode;
    }

    public static boolean isChatEnabled(Object mode) {
        // Any mode but "disabled", in any case, is enabled. A null mode is not.
        return mode != null && !"disabled".equalsIgnoreCase(mode.toString());
    }

    /** Whether a chat can start now: the app is on and a chat can be taken. */
    public static boolean isChatAvailable() {
        return isEnabled() && canStartChat();
    }

    public static boolean isChatDisabled() {
        return !isEnabled();
    }

    public static boolean isChatBlocked() {
        return !isVisitorAllowed();
    }

    public static boolean isOffline() {
        return !isOnline();
    }

    /** Whether the app's chat is switched off in its settings. */
    public static boolean isAppOffline() {
        return !isEnabled();
    }

    /** Whether no operator takes chats now and the app takes a message instead. */
    public static boolean isOfflineMode() {
        return !isOnline() && asBoolean(getConfigData().get("offline_messages"));
    }

    public static boolean isOperatorBusy() {
        return asBoolean(getConfigData().get("operator_busy"));
    }

    /** Whether the visitor must agree to the app's terms before a chat, and has not yet. */
    public static boolean isConsentRequired() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        return asBoolean(getConfigData().get("consent_required"))
                && (prefs == null || !prefs.getBoolean("chat_gdpr_consent", false));
    }

    /** The consent's text and buttons as the app's settings give them; null for the SDK's own. */
    public static String getConsentMessage() {
        // These casts take a text value or a missing one from the settings.
        return (String) getConfigData().get("consent_message");
    }

    public static String getConsentAcceptText() {
        return (String) getConfigData().get("consent_accept");
    }

    public static String getConsentDeclineText() {
        return (String) getConfigData().get("consent_decline");
    }

    /** The app's privacy policy, which the consent's "learn more" opens; null for none. */
    public static String getPrivacyPolicyUrl() {
        return (String) getConfigData().get("privacy_url");
    }

    public static String getPolicyUrl() {
        return getPrivacyPolicyUrl();
    }

    /** The proactive chats' consent type: 1 asks for consent. */
    public static int getProactiveChatType() {
        return asInt(getConfigData().get("proactive_consent"));
    }

    public static boolean isProactiveEnabled() {
        return asBoolean(getConfigData().get("proactive_chat"));
    }

    /** Whether the chat starts with the app's form flow (questions asked before an operator joins). */
    public static boolean isFormFlowEnabled() {
        return asBoolean(getConfigData().get("form_flow"));
    }

    public static boolean isConversationEnabled() {
        return isFormFlowEnabled();
    }

    public static boolean isDirectQuestionEnabled() {
        return asBoolean(getConfigData().get("direct_question"));
    }

    public static boolean isBotFormEnabled(Object chatForm) {
        return chatForm != null;
    }

    /** Whether the form is given and has no question left unanswered. */
    public static boolean isFormFilled(Object form) {
        // A given form counts as filled only while no question waits.
        return form != null && ChatPrefs.getConversationField() == null;
    }

    /** Whether a fetched conversation form is empty: the app's settings now give no form. An absent form is not an empty one. */
    public static boolean isChatFormEmpty(Object chatForm) {
        return chatForm != null && ChatPrefs.isFormEmpty();
    }

    /** Whether a fetched visitor form is empty: without fields, or the app's settings now give no form. */
    public static boolean isVisitorFormEmpty(Object visitorForm) {
        return visitorForm != null && (ChatPrefs.isFormEmpty() || ((app.state.VisitorForm) visitorForm).getFields().isEmpty());
    }

    public static boolean shouldShowForm(Object form) {
        return form != null && !isFormFilled(form);
    }

    public static boolean hasOngoingConversation(Object conversationForm) {
        return conversationForm != null && ChatPrefs.getConversationField() != null;
    }

    /** Whether a form question waits for the visitor's answer. */
    public static boolean isFormPending() {
        return ChatPrefs.getConversationField() != null;
    }

    public static boolean isFormRequired() {
        // This holds until markFormShown stores "form_shown", and stays off from then on.
        return asBoolean(getConfigData().get("form_required")) && !isFormShown();
    }

    private static boolean isFormShown() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        return prefs != null && prefs.getBoolean("form_shown", false);
    }

    public static void markFormShown() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        if (prefs != null) prefs.edit().putBoolean("form_shown", true).apply();
    }

    /** The visitor's question waits until the form is answered. */
    public static void markQuestionPending() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        if (prefs != null) prefs.edit().putBoolean("question_pending", true).apply();
    }

    /** Whether the visitor has a chat the server started (a chat with a server conversation is stored). */
    public static boolean isChatStarted() {
        for (Chat chat : getAllChats()) {
            // Chats without a visitor id or with status 4 do not count.
            if (chat.getVisitorId() != null && chat.getStatus() != 4) return true;
        }
        return false;
    }

    public static boolean isPendingMode(Object state) {
        return state != null && "pending".equalsIgnoreCase(state.toString());
    }

    private static long waitStartTime;

    /** Whether a new chat waits for an operator now. */
    public static boolean isWaiting() {
        // Both a start time and a positive wait time are needed. stopWait ends the wait by setting
        // the start back to 0.
        return waitStartTime > 0 && getWaitingTime() > 0;
    }

    public static void stopWait() {
        waitStartTime = 0;
    }

    /** Runs the work on the main thread once the SDK has started. */
    public static void runWhenReady(Runnable work) {
        // The work is posted even when this is called on the main thread, so it runs after the
        // current work, never inline.
        new Handler(Looper.getMainLooper()).post(work);
    }

    public static boolean isRunning() {
        return isSessionActive();
    }

    /** Nothing to do once SalesIQ.init has run; logged otherwise. */
    public static void ensureStarted() {
        // This only logs. It starts nothing.
        if (!initialized) log("The chat screen is used before SalesIQ.init");
    }

    /** Leaves the chat screen. */
    public static void exit() {
        SalesIQApplicationManager manager = SalesIQ.getApplicationManager();
        Activity activity = manager != null ? manager.getCurrentActivity() : null;
        // Only the chat screen is finished. Any other current activity stays.
        if (activity instanceof ChatActivity) activity.finish();
    }

    /** Keeps whether the chat screen is open ("chat_open"). */
    public static void setChatOpen(boolean open) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        if (prefs != null) prefs.edit().putBoolean("chat_open", open).apply();
    }

    /** The chat the chat screen shows now: its messages count as read as they come. */
    public static void setCurrentChatId(String chatId) {
        MessageStore.INSTANCE.setActiveChatId(chatId);
    }

    private static String currentVisitorId;

    public static void setCurrentVisitorId(String visitorId) {
        currentVisitorId = visitorId;
    }

    public static void setUnreadCount(int count) {
        Settings.setUnreadCount(count);
    }

    /** The visitor's unread messages over all chats, as the launcher's badge shows them. */
    public static void updateBadgeCount(int count) {
        Settings.setUnreadCount(count);
        SalesIQApplicationManager manager = SalesIQ.getApplicationManager();
        // The count is stored first, so the launcher draws the new number.
        if (manager != null) manager.refreshLauncher();
    }

    /** The chat screen's hint under the title: whether operators are online. */
    public static CharSequence getStatusMessage(Context context) {
        return context == null ? null : context.getString(isOnline() ? app.livechat.R.string.chat_status_online : app.livechat.R.string.chat_status_offline);
    }

    public static void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void clearInput(View view) {
        if (view instanceof TextView) ((TextView) view).setText("");
    }

    /** Logs an event of the chat screen and tells the host app's listener. */
    public static void logEvent(String event, Chat chat) {
        // The chat id is added to the log line when a chat is given.
        log(event + (chat != null ? " " + chat.getId() : ""));
        triggerEvent(event, chat != null ? chat.getId() : null, null);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logError(Exception error) {
        logException(error);
    }

    public static void logThrowable(Throwable error) {
        logException(error);
    }

    /** Opens the link in the app that handles it. */
    public static void openUrl(String url) {
        Activity activity = SalesIQ.getApplicationManager() != null ? SalesIQ.getApplicationManager().getCurrentActivity() : null;
        Context context = activity != null ? activity : MobilistenInitProvider.getAppContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app to open the link, the failure is logged instead of thrown.
            logException(e);
        }
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) return null;
        // mutate gives this drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource.
        drawable = drawable.mutate();
        drawable.setTint(color);
        return drawable;
    }

    /** Whether the server should keep the visitor's earlier form answers; a new chat starts the form afresh. */
    public static boolean shouldKeepContext() {
        return isFormPending();
    }

    // Data layer: conversations (rows of SIQ_CONVERSATIONS) and message settings.

    private static List<Chat> chats(String where, String... args) {
        List<Chat> chats = new ArrayList<>();
        // where must begin with a space. Equal LMTIME values are ordered by _id, newest row first,
        // so the order is stable.
        try (Cursor cursor = ChatProvider.INSTANCE.rawQuery(
                "SELECT * FROM SIQ_CONVERSATIONS" + where + " ORDER BY LMTIME DESC, _id DESC", args)) {
            while (cursor.moveToNext()) chats.add(new Chat(cursor));
        }
        return chats;
    }

    /** The stored conversation with this chat id, or started under this key (CONVID); null when there is none. */
    public static Chat getChat(String chatId) {
        // The id is matched against both CHATID and CONVID. With several rows, the latest changed
        // one wins.
        List<Chat> found = chatId == null ? new ArrayList<>() : chats(" WHERE CHATID = ? OR CONVID = ?", chatId, chatId);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every stored conversation, the latest changed first. */
    public static List<Chat> getAllChats() {
        return chats("");
    }

    /** The stored conversations whose question holds the filter (any case); all of them for a null or empty filter. */
    public static List<Chat> getConversations(String filter) {
        // SQLite's LIKE ignores case only for ASCII letters.
        return filter == null || filter.isEmpty() ? getAllChats() : chats(" WHERE QUESTION LIKE ?", "%" + filter + "%");
    }

    /** Whether the app's settings let the visitor's reads be reported to the operator. */
    public static boolean isReadReceiptEnabled() {
        return asBoolean(getConfigData().get("read_receipts"));
    }

    // Live events (app/conversations/wms) and the chat screen's sender (app/pex/MessageSender)

    /** Whether the sender of a message is this visitor: its id on the server or this device's id in messages ("avuid"). */
    public static boolean isVisitor(String sender) {
        // A null sender is never the visitor.
        return sender != null && (sender.equals(getVisitorId()) || sender.equals(pref("avuid")));
    }

    /** How long a new chat waits for an operator (SalesIQ.ChatApi.setWaitTime). */
    public static int getWaitingTime() {
        return SalesIQ.ChatApi.getWaitTime();
    }

    /** Whether the host app shows the visitor's conversations (SalesIQ.ConversationSettings; on unless turned off). */
    public static boolean isConversationsRefreshEnabled() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        return prefs == null || prefs.getBoolean("enableconversation", true);
    }

    /** Whether a list of the conversations is on screen (ConversationsUtil.setListener). */
    public static boolean hasConversationsListener() {
        return ConversationsUtil.getListener() != null;
    }

    /** Has the list of the conversations on screen load them again, on the main thread. */
    public static void refreshConversations() {
        Runnable listener = ConversationsUtil.getListener();
        if (listener != null) new Handler(Looper.getMainLooper()).post(listener);
    }

    /** A chat was stored for the visitor: the launcher, which shows the visitor's chats, is drawn again. */
    public static void onChatAdded() {
        SalesIQApplicationManager manager = SalesIQ.getApplicationManager();
        if (manager != null) manager.refreshLauncher();
    }

    /** The visitor's form is complete: no form question waits for an answer. */
    public static void resetFormState() {
        ChatPrefs.setConversationField(null);
    }

    /** The path of the app's own endpoints (such as sendmessage.ls) under the server's address: its portal. */
    public static String getAppPath() {
        return getScreenName();
    }

    // Help screens (app/dialog, SalesIQActivity) and the article screen (ArticlesActivity)

    /** Whether the help screens list the categories first (the app's settings), rather than all articles at once. */
    public static boolean isCategoryMode() {
        return asBoolean(getConfigData().get("article_category_mode"));
    }

    /** The title of the help screens: the host app's chat title (SalesIQ.ChatApi.setChatTitle), else "Help". */
    public static String getDefaultTitle() {
        String title = SalesIQ.ChatApi.getChatTitle();
        // Needs the application context when no chat title is set.
        return title != null ? title : MobilistenInitProvider.getAppContext().getString(R.string.siq_help_title);
    }

    /** The stored categories of the articles, with the number of articles in each, by name. */
    public static ArrayList<Category> getCategories() {
        ArrayList<Category> categories = new ArrayList<>();
        // There is one row per category. Articles without a category are left out, and names sort
        // ignoring case.
        try (Cursor cursor = ChatProvider.INSTANCE.rawQuery("SELECT CATEGORY_ID, CATEGORY_NAME, COUNT(*) AS COUNT FROM SIQ_ARTICLES"
                + " WHERE CATEGORY_ID IS NOT NULL GROUP BY CATEGORY_ID ORDER BY CATEGORY_NAME COLLATE NOCASE")) {
            while (cursor.moveToNext()) {
                categories.add(new Category(cursor));
            }
        }
        return categories;
    }

    /** The stored article with this id, or null. */
    public static Article getArticle(String articleId) {
        try (Cursor cursor = ChatProvider.INSTANCE.rawQuery("SELECT * FROM SIQ_ARTICLES WHERE ARTICLE_ID = ?", new String[]{articleId})) {
            return cursor.moveToFirst() ? new Article(cursor) : null;
        }
    }

    /** How many read articles the help screens show as recent ones. */
    private static final int RECENT_ARTICLES = 3;

    /** The visitor opened the article: it leads the recent articles (kept in the preferences, last read first). */
    public static void markArticleRead(String articleId) {
        // The opened article goes first, followed by up to two earlier ones. E.g. [b, a, c]
        // becomes [a, b, c] when a is opened, and [d, b, a] when d is opened.
        ArrayList<Object> ids = new ArrayList<>();
        ids.add(articleId);
        Object read = JsonUtils.parse(pref("recent_articles"));
        if (read instanceof ArrayList) {
            for (Object id : (ArrayList) read) {
                // The opened id is skipped where it already appears, so it is never listed twice.
                if (!articleId.equals(id) && ids.size() < RECENT_ARTICLES) ids.add(id);
            }
        }
        AppPreferences.getPreferences().edit().putString("recent_articles", JsonUtils.toJson(ids)).apply();
    }

    /** The stored articles the visitor read last, last read first. */
    public static ArrayList<Article> getRecentArticles() {
        ArrayList<Article> articles = new ArrayList<>();
        Object read = JsonUtils.parse(pref("recent_articles"));
        if (read instanceof ArrayList) {
            for (Object id : (ArrayList) read) {
                // Ids whose article is no longer stored are skipped here but stay in the
                // preferences.
                Article article = getArticle(asString(id));
                if (article != null) articles.add(article);
            }
        }
        return articles;
    }

    /** Whether the help screens fetch articles themselves (SalesIQ.FaqApi.setArticlesEnabled; on unless turned off). */
    public static boolean shouldPreloadArticles() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        return prefs == null || prefs.getBoolean("enablearticles", true);
    }

    /** The visitor's latest open conversation, or null. */
    public static Chat getCurrentChat() {
        List<Chat> open = getChats(ConversationType.OPEN);
        return open.isEmpty() ? null : open.get(0);
    }

    /** Whether the chat is still open. */
    public static boolean isChatActive(Chat chat) {
        return chat != null && !isClosed(chat);
    }

    /** Whether the visitor's open conversation still waits for someone to answer it. */
    public static boolean isWaitingForAgent() {
        Chat chat = getCurrentChat();
        // An open chat without a display name counts as waiting.
        return chat != null && chat.getDisplayName() == null;
    }

    /** Whether an operator or a bot answers the visitor's open conversation. */
    public static boolean isAgentAssigned() {
        Chat chat = getCurrentChat();
        return chat != null && chat.getDisplayName() != null;
    }

    /** Whether operators are online, as the last presence check found, in words. */
    public static CharSequence getSessionSubtitle(Context context) {
        return context.getString(isOnline() ? R.string.siq_operators_online : R.string.siq_operators_offline);
    }

    /** A title as the server wrote it (HTML entities and tags) in plain styled text. */
    public static CharSequence formatText(String text) {
        return Html.fromHtml(text == null ? "" : text);
    }

    // The chat rows (app/chat/view)

    /** A file's size for reading, e.g. "2.1 MB"; the text as it is when it is no number. */
    public static CharSequence formatFileSize(Context context, String size) {
        try {
            return Formatter.formatShortFileSize(context, Long.parseLong(size));
        } catch (NumberFormatException e) {
            // Text that Long.parseLong rejects, such as "2.1" or "", comes back unchanged.
            return size;
        }
    }

    /** "Today", "Yesterday" or the date of the time (milliseconds), e.g. "Mar 12, 2024". */
    public static String getDateLabel(Context context, long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        if (isSameDay(day, today)) return context.getString(R.string.siq_today);
        // Stepping the calendar back a day crosses year ends, so a time on 31 December reads
        // "Yesterday" on 1 January.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(day, today)) return context.getString(R.string.siq_yesterday);
        // Older times use the device locale's medium date style.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** The text with its HTML entities (&amp;amp; and the like) read; null for null. */
    public static String unescapeHtml(String text) {
        // Tags are dropped as well, not only entities.
        return text == null ? null : HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
    }

    /** A size or length as the plain number a progress bar takes. */
    public static String toSizeValue(long value) {
        // A negative value is shown as 0.
        return Long.toString(Math.max(0, value));
    }

    /** The folder a message's downloaded file is kept in (FileNameResolver.resolve): the message's own. */
    public static String getFileNameTag(String messageId) {
        return messageId;
    }

    public static String getCacheKey(String messageId) {
        return getFileNameTag(messageId);
    }

    public static String getFileKey(String messageId) {
        return getFileNameTag(messageId);
    }

    public static String getSessionFor(String messageId) {
        return getFileNameTag(messageId);
    }

    public static void logError(Throwable error) {
        logException(error);
    }

    /** Whether operators' pictures show beside their messages (the app's settings; on unless turned off). */
    public static boolean isOperatorImageShown() {
        Object shown = getConfigData().get("operator_image");
        // A missing setting means the pictures show. Any value but a true one hides them.
        return shown == null || asBoolean(shown);
    }

    /** Whether the visitor's own messages show the visitor's name rather than "You" (the app's settings). */
    public static boolean isVisitorNameShown() {
        return asBoolean(getConfigData().get("visitor_name"));
    }

    /** Whether the name is missing, blank or the text "null". */
    public static boolean isEmptyName(String name) {
        return !StreamUtils.isValid(name);
    }

    public static void openArticle(Activity activity, String articleId, String title, String categoryId, String categoryName, OpenArticleListener listener) {
        openArticle(activity, articleId, listener);
    }

    /** Opens the chat's screen, where the visitor rates the chat. */
    public static void openRating(Context context, Chat chat) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("chid", chat.getChatId());
        // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start the screen.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** What a rating row says of the visitor's rating (1 to 3). */
    public static CharSequence getRatingText(Context context, int rating) {
        return context.getString(R.string.siq_rating_given, rating);
    }

    public static CharSequence getFeedbackText(Chat chat, Context context) {
        return context.getString(R.string.siq_feedback_given);
    }

    public static CharSequence getRatingPromptText(Chat chat, Context context) {
        return context.getString(R.string.siq_rating_prompt);
    }

    public static boolean isActivityAlive(Activity activity) {
        // An activity that is finishing or already destroyed counts as gone.
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
