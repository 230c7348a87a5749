package com.zoho.livechat.android.operation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import app.store.MessageStore;

import java.util.Hashtable;

import app.chat3.ArticleCssFetcher;
import app.chat3.ChatSession;
import app.chat3.ColorUtils;
import app.http.HttpUtils;
import app.livechat.R;
import app.livechat.StringIds;
import app.pex.PexManager;
import app.prefs.AppPreferences;
import callbacks.InitCallback;
import json.JsonUtils;
import options.InitCompleteListener;

/**
 * The running SDK, made by SalesIQ.init: fetches the app's settings for its keys, reports the result once to the
 * host's init listeners, opens the real-time connection, and tracks the host app's activities.
 */
public class SalesIQApplicationManager implements Application.ActivityLifecycleCallbacks {

    private final Application application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler handler;
    private Activity currentActivity;
    private Activity lastActivity;
    /** The launcher on screen: one in the process, whichever manager (a re-init makes a new one) drew it last. */
    private static View launcher;
    private InitCompleteListener initCompleteListener;
    private InitCallback initCallback;

    public SalesIQApplicationManager(Application application) {
        this.application = application;
        HandlerThread worker = new HandlerThread("livechat-worker");
        worker.start();
        handler = new Handler(worker.getLooper());
        application.registerActivityLifecycleCallbacks(this);
    }

    private final Runnable fetch = this::fetchSettings;

    /** Starts the SDK in the background: the app's settings, then the real-time connection. A start still waiting is replaced. */
    public void start() {
        handler.removeCallbacks(fetch);
        handler.post(fetch);
    }

    private void fetchSettings() {
        // Init's start and the restart of the logout that init makes can both come: the second finds the session
        // started, and takes no settings whose late answer could bring a logged-out visitor back.
        if (ChatSession.isSessionActive()) return;
        try {
            HttpUtils.Reply reply = HttpUtils.send("GET", "/visitor/v2/appsettings", null);
            if (!reply.isSuccess()) {
                reportFailure(reply.errorCode(), reply.errorMessage());
                return;
            }
            saveSettings(reply.data());
            if (reply.data().containsKey("article_css_url")) {
                new ArticleCssFetcher(ChatSession.asString(reply.data().get("article_css_url"))).start();
            }
            ChatSession.startSession(ChatSession.getScreenName(), ChatSession.getVisitorId());
            mainHandler.post(() -> {
                if (initCallback != null) initCallback.onSuccess();
                if (initCompleteListener != null) initCompleteListener.onComplete();
                initCallback = null;
                initCompleteListener = null;
            });
            refreshLauncher();
            PexManager.connect();
        } catch (Exception e) {
            ChatSession.logException(e);
            reportFailure(600, "no network connection");
        }
    }

    private void reportFailure(int code, String message) {
        mainHandler.post(() -> {
            if (initCallback != null) initCallback.onFailure(code, message);
            initCallback = null;
        });
    }

    /** Keeps what the server said about the app and the visitor where ChatSession and the SDK's tasks read it. */
    private static void saveSettings(Hashtable data) {
        SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
        editor.putString("screenname", ChatSession.asString(data.get("screen_name")));
        editor.putString("portalname", ChatSession.asString(data.get("portal_name")));
        editor.putString("portalid", ChatSession.asString(data.get("portal_id")));
        editor.putString("portalkey", ChatSession.asString(data.get("portal_key")));
        editor.putString("appid", ChatSession.asString(data.get("app_id")));
        editor.putString("wms_server_url", ChatSession.asString(data.get("wms_server_url")));
        editor.putString("annonid", ChatSession.asString(data.get("annon_id")));
        // The anonymous visitor's id is also its id in messages (the sender of the visitor's own messages).
        editor.putString("avuid", ChatSession.asString(data.get("annon_id")));
        editor.putString("cvuid", ChatSession.asString(data.get("visitor_id")));
        editor.putString("android_channel", JsonUtils.toJson(data.get("android_channel")));
        if (ChatSession.asBoolean(data.get("push_allowed"))) {
            editor.putBoolean("pushallowed", true);
        } else {
            editor.remove("pushallowed");
        }
        editor.commit();
    }

    public void setInitCompleteListener(InitCompleteListener listener) {
        initCompleteListener = listener;
    }

    public void setInitCallback(InitCallback callback) {
        initCallback = callback;
    }

    /** The handler of the SDK's background thread. */
    public Handler getHandler() {
        return handler;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }


    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /** The host's activity in front, under the names the chat screen asks for it by. */
    public Activity currentActivity() {
        return currentActivity;
    }

    public Application getApplication() {
        return application;
    }

    public Context getAppContext() {
        return application;
    }

    public Context getContext() {
        return application;
    }

    public Context baseContext() {
        return application;
    }

    /** A chat ended: the launcher, which shows the visitor's chats, is drawn again. */
    public void notifyChatEnded() {
        refreshLauncher();
    }

    /** The chat screen closed: no chat shows any more, so the chats' new messages count as unread again. */
    public void onChatScreenClosed() {
        MessageStore.INSTANCE.setActiveChatId(null);
        refreshLauncher();
    }

    /** Closes the chat screen the visitor asked twice to close. */
    public void closeChatScreen() {
        if (currentActivity instanceof ChatActivity) {
            mainHandler.post(currentActivity::finish);
        }
    }

    /** The host activity that was in front before the current one. */
    public Activity getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(Activity activity) {
        lastActivity = activity;
    }

    /** After a logout or reset: the chat screen of the old session is closed and a new session starts. */
    public void onLogout(Activity activity) {
        if (activity instanceof ChatActivity) {
            mainHandler.post(activity::finish);
        }
        start();
    }

    /** Draws the launcher again, on the main thread: chat switched on or off, a new wait time, a chat added. */
    public void refreshLauncher() {
        mainHandler.post(this::drawLauncher);
    }

    /**
     * Takes the launcher off the activity it was on and, when the SDK is enabled and the host lets the launcher and
     * the chat show, puts it on the host's activity in front: a floating button at the stored side, x (pixels from
     * that side) and y (a fraction of the height), with the stored icon or else a word, that opens the help screens.
     */
    private void drawLauncher() {
        if (launcher != null && launcher.getParent() != null) {
            ((ViewGroup) launcher.getParent()).removeView(launcher);
        }
        launcher = null;
        Activity activity = currentActivity;
        SharedPreferences prefs = AppPreferences.getPreferences();
        if (activity == null || activity.getClass().getPackage() == ChatActivity.class.getPackage() || prefs == null
                || !ChatSession.isEnabled() || !prefs.getBoolean("showLaucher", true) || !ChatSession.isChatAllowed()) {
            return;
        }
        Context themed = new ContextThemeWrapper(activity, R.style.Theme_LiveChat);
        Button button = new Button(themed);
        int icon = prefs.getInt("ic_launcher", 0);
        if (icon != 0) {
            button.setBackgroundResource(icon);
        } else {
            button.setText(StringIds.chatTitle);
            button.setTextColor(Color.WHITE);
            button.setBackground(ColorUtils.createShape(GradientDrawable.OVAL, ColorUtils.getThemeColor(themed)));
        }
        button.setOnClickListener(v -> activity.startActivity(new Intent(activity, SalesIQActivity.class)));
        int size = AppPreferences.dpToPx(64);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size,
                Gravity.TOP | (AppPreferences.isLauncherOnRightSide() ? Gravity.END : Gravity.START));
        params.setMarginStart(AppPreferences.getLauncherX());
        params.setMarginEnd(AppPreferences.getLauncherX());
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(button, params);
        content.post(() -> button.setY(AppPreferences.getLauncherY() * (content.getHeight() - button.getHeight())));
        launcher = button;
    }

    /** Called when the operators' presence was fetched again; the SDK's screens hear of it through "receivelivechat". */
    public void refreshStatus() {
        LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent("receivelivechat").putExtra("message", "refreshchat"));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity != currentActivity) {
            lastActivity = currentActivity;
            currentActivity = activity;
        }
        drawLauncher();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == currentActivity) currentActivity = null;
        if (activity == lastActivity) lastActivity = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
