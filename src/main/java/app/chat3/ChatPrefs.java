package app.chat3;

import android.content.SharedPreferences;

import app.prefs.AppPreferences;

/** The SDK's run-time switches and the chat screen's shared state. */
public final class ChatPrefs {

    /** Set through SalesIQ.setDebugMode: the SDK then logs what it sends and receives. */
    public static boolean debugMode = false;

    private ChatPrefs() {
    }

    /** Stores whether the launcher shows, when the host app set it explicitly; otherwise leaves it unset. */
    public static void setLauncherVisibility(boolean visible, boolean explicitlySet) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        if (explicitlySet && prefs != null) {
            prefs.edit().putBoolean("showLaucher", visible).commit();
        }
    }

    /** Whether the host app lets the visitor see and start chats (SalesIQ.ChatApi.setChatVisibility). */
    public static void setVisibility(boolean visible) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        if (prefs != null) {
            prefs.edit().putBoolean("chat_visibility", visible).apply();
        }
    }
}
