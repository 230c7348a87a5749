package app.prefs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import options.StorageOptions;

/** The SDK's preferences file and the device facts the SDK asks for. */
public final class AppPreferences {
    /**
     * The file holds the launcher position, the user id and the chat flags, so renaming it loses
     * them.
     */
    private static final String FILE = "siq_session";
    private static Application application;

    private AppPreferences() {
    }

    /**
     * An app set here takes precedence over the provider's context from then on.
     */
    public static void init(Application app, StorageOptions storageOptions) {
        application = app;
    }

    private static Context context() {
        // Before init this falls back to the provider's context, which can still be null.
        return application != null ? application : MobilistenInitProvider.getAppContext();
    }

    /** The SDK's preferences; null before the app's context is known. */
    public static SharedPreferences getPreferences() {
        Context context = context();
        // MODE_PRIVATE keeps the file readable only by this app.
        return context == null ? null : context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean isNetworkAvailable() {
        Context context = context();
        // A missing context, manager or active network each count as offline.
        ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Where the launcher was last dragged to: its x position, its y position (a fraction of the height), its mode and side. */
    public static int getLauncherX() {
        // These four launcher getters need the app's context, because getPreferences is null
        // before it is known. The defaults are 0, 0f, 0 and the right side.
        return getPreferences().getInt("launcher_x", 0);
    }

    public static float getLauncherY() {
        return getPreferences().getFloat("launcher_y", 0f);
    }

    public static int getLauncherMode() {
        return getPreferences().getInt("launcher_mode", 0);
    }

    public static boolean isLauncherOnRightSide() {
        return getPreferences().getBoolean("launcher_in_right_side", true);
    }

    /** The device as the push registration describes it, e.g. "Google Pixel 7 (Android 14)". */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
    }

    // Real-time connection (PexManager)

    /** The SDK's log tag. */
    public static String getTag() {
        return "LiveChat";
    }

    /** The real-time client's agent, sent as X-Pex-Agent: the platform, its version and the device model. */
    public static String getPexAgent() {
        // For example "Android/14 (Pixel 7)".
        return "Android/" + Build.VERSION.RELEASE + " (" + Build.MODEL + ")";
    }

    /** The device's id (Android's ANDROID_ID); null before the app's context is known. */
    public static String getDeviceId() {
        Context context = context();
        return context == null ? null
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The device and SDK facts a debug log carries, as a JSON object. */
    public static String getDebugInfo() {
        org.json.JSONObject info = new org.json.JSONObject();
        try {
            Context context = context();
            // JSONObject.put with a null value removes the key, so "app" is absent before the
            // context is known.
            info.put("app", context == null ? null : context.getPackageName());
            info.put("os", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            info.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            info.put("network", isNetworkAvailable());
        } catch (org.json.JSONException ignored) {
            // put only fails on non-finite numbers
        }
        return info.toString();
    }

    // The chat screen (app/chat2/ChatFragment)

    /** Told when the chat screen opens (true) or closes. */
    public interface ChatEventsListener {
        void onChatViewStateChanged(boolean open);
    }

    /** Tells the host app's listener (SalesIQ.setListener) that the chat screen opened or closed. */
    public static ChatEventsListener getChatEventsListener() {
        // Each call returns a new listener. Open sends CHATVIEW_OPEN and closed sends
        // CHATVIEW_CLOSE.
        return open -> app.chat3.ChatSession.triggerEvent(open ? "CHATVIEW_OPEN" : "CHATVIEW_CLOSE", null, null);
    }

    public static Typeface getTypeface() {
        return Typeface.SANS_SERIF;
    }

    public static Typeface getRegularFont() {
        return getTypeface();
    }

    public static int getScreenWidth() {
        // These two need the app's context, because context() may return null before it is known.
        return context().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return context().getResources().getDisplayMetrics().heightPixels;
    }

    /** Whether the device has a network, so that the chat's requests can go out. */
    public static boolean isOnline() {
        return isNetworkAvailable();
    }

    /** Whether the app takes chats: it is on in its settings. */
    public static boolean isChatAvailable() {
        return app.chat3.ChatSession.isEnabled();
    }

    public static boolean isSendEnabled() {
        return isChatAvailable();
    }

    /** Whether the visitor can send messages now: the app takes chats and the device has a network. */
    public static boolean canSendMessages() {
        return isChatAvailable() && isNetworkAvailable();
    }

    /** Whether the real-time connection is up. */
    public static boolean isConnected() {
        return app.pex.PexManager.getState() == app.pex.PexManager.ConnectionState.CONNECTED;
    }

    /** Notes the connection state the chat screen found for its chat, and asks for a connection when it is down. */
    public static void updateConnectionState(boolean connected, String chatId) {
        // A report of being connected does nothing. A connection is asked for only while the chat
        // session is active.
        if (!connected && app.chat3.ChatSession.isSessionActive()) app.pex.PexManager.connect();
    }

    /** The chat the chat screen shows (open), or none once it closes: its messages count as read while it is shown. */
    public static void setChatId(boolean open, String chatId) {
        setChatOpened(open, chatId);
    }

    public static void setChatOpened(boolean open, String chatId) {
        // Closing clears the active chat whatever chatId is given.
        app.store.MessageStore.INSTANCE.setActiveChatId(open ? chatId : null);
    }

    /** Whether the chat screen is active on its chat (see setChatOpened). */
    public static void setChatActive(boolean active, String chatId) {
        setChatOpened(active, chatId);
    }

    /** Whether the chat screen has shown its chat ("chat_loaded") and is refreshing it ("chat_refreshing"). */
    public static void setLoaded(boolean loaded) {
        SharedPreferences prefs = getPreferences();
        // apply writes in the background. Without a context nothing is stored.
        if (prefs != null) prefs.edit().putBoolean("chat_loaded", loaded).apply();
    }

    public static void setRefreshing(boolean refreshing) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) prefs.edit().putBoolean("chat_refreshing", refreshing).apply();
    }

    // Live events (app/conversations/wms)

    /** The host app's id for the visitor (SalesIQ.registerUser); null for an anonymous visitor. */
    public static String getUserId() {
        SharedPreferences prefs = getPreferences();
        return prefs == null ? null : prefs.getString("userid", null);
    }

    /** Device-independent pixels in whole pixels of this device's screen (the views' sizes and corners). */
    public static int dpToPx(float dp) {
        // This uses the provider's context, not init's. It rounds to the nearest pixel, so 16dp at
        // density 2.625 is 42px.
        return Math.round(dp * MobilistenInitProvider.getAppContext().getResources().getDisplayMetrics().density);
    }

    public static int dp(float dp) {
        return dpToPx(dp);
    }

    // The SDK's fonts (the chat rows and dialogs): the platform's sans-serif, regular, medium and bold

    public static Typeface getRegularTypeface() {
        return getTypeface();
    }

    public static Typeface getPrimaryFont() {
        return getTypeface();
    }

    public static Typeface getBodyTypeface() {
        return getTypeface();
    }

    public static Typeface getMediumTypeface() {
        // The family is looked up by its platform name, with normal style.
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface getTitleFont() {
        return getMediumTypeface();
    }

    public static Typeface getTitleTypeface() {
        return getMediumTypeface();
    }

    public static Typeface getSecondaryFont() {
        return getMediumTypeface();
    }

    public static Typeface getBoldTypeface() {
        return Typeface.DEFAULT_BOLD;
    }
}
