/*
 * Static entry point for an embedded live-chat SDK. It covers setup, logout and session reset,
 * visitor registration, push settings, visitor details, chat, action, FAQ and conversation
 * settings. The static applicationManager is created by init, and many entry points do nothing
 * while it is null. The listener-based calls report failure codes: 600 for no network, 500 when
 * the app and access keys are unset, and 605 when ChatSession reports the feature disabled. logout
 * and resetSession run the same order of steps. They clear local data, rewrite the preferences
 * through restorePreferences, and only then post the disconnect onto the manager's handler.
 */
package app.livechat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.zoho.livechat.android.NotificationListener;
import com.zoho.livechat.android.listeners.ConversationListener;
import com.zoho.livechat.android.listeners.DepartmentListener;
import com.zoho.livechat.android.listeners.FAQCategoryListener;
import com.zoho.livechat.android.listeners.FAQListener;
import com.zoho.livechat.android.listeners.OpenArticleListener;
import com.zoho.livechat.android.listeners.OperatorImageListener;
import com.zoho.livechat.android.listeners.RegisterListener;
import com.zoho.livechat.android.listeners.SalesIQActionListener;
import com.zoho.livechat.android.listeners.SalesIQChatListener;
import com.zoho.livechat.android.listeners.SalesIQFAQListener;
import com.zoho.livechat.android.listeners.SalesIQListener;
import com.zoho.livechat.android.listeners.UnRegisterListener;
import com.zoho.livechat.android.operation.SalesIQApplicationManager;
import com.zoho.livechat.android.provider.ChatProvider;
import com.zoho.livechat.android.provider.Contracts;
import com.zoho.livechat.android.ui.activities.ChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.form.PresenceTask;
import api.LogoutRequest;
import cache.CacheManager;
import callbacks.InitCallback;
import api.ApiConfig;
import config.ConversationType;
import app.conversations.ConversationsUtil;
import core.VoidResult;
import database.AppDatabase;
import di.DatabaseModule;
import exceptions.InvalidEmailException;
import files.FileShareUtil;
import functions.Callback;
import handlers.ChatMessageHandler;
import app.state.Article;
import app.state.Chat;
import app.state.ChatAgent;
import options.ChatComponent;
import options.InitCompleteListener;
import options.StorageOptions;
import app.pex.PexManager;
import app.prefs.AppPreferences;
import app.util.TimeUtils;
import security.SecurityProviderInstaller;
import app.chat3.Settings;

import app.chat3.ArticleListFetcher;
import utils.CategoryListFetcher;
import app.chat3.ChatPrefs;
import app.chat3.ChatQueueHelper;
import app.chat3.ChatSession;
import app.chat3.DepartmentUtils;
import utils.PushRegisterRequest;

public class SalesIQ {

    /**
     * Null until init runs. logout, resetSession, startChat, setWaitTime, setChatEnabled and the
     * open-chat methods check it and do nothing while it is null.
     */
    public static SalesIQApplicationManager applicationManager;
    private static SalesIQListener listener;
    private static NotificationListener notificationListener;

    static {
        // Runs once when the class loads, so AppCompat can inflate vector drawables from resources
        // before any chat screen is shown.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Wipes the local session, then disconnects. Nothing happens before init has created the
     * manager. Unlike resetSession, it also resets ChatMessageHandler and drops the stored visitor
     * id and launcher settings.
     */
    public static void logout(Context context) {
        if (getApplicationManager() != null) {
            try {
                ChatPrefs.reset();
                CacheManager.INSTANCE.clear();
                ChatMessageHandler.reset();
                // A null selection deletes every row. Conversations, messages, articles and
                // departments are all emptied through the content provider.
                ChatProvider.INSTANCE.delete(context.getContentResolver(), Contracts.ConversationsContract.CONTENT_URI, null, null);
                ChatProvider.INSTANCE.delete(context.getContentResolver(), Contracts.MessagesContract.CONTENT_URI, null, null);
                ChatProvider.INSTANCE.delete(context.getContentResolver(), Contracts.ArticlesContract.CONTENT_URI, null, null);
                ChatProvider.INSTANCE.delete(context.getContentResolver(), Contracts.DepartmentsContract.CONTENT_URI, null, null);

                if (getApplicationManager() != null) {
                    final AppDatabase database = DatabaseModule.getDatabase().getValue();
                    // The Room-style clear runs on the database's own query executor, so it may
                    // finish after logout has returned and after the disconnect has been posted.
                    database.getQueryExecutor().execute(() -> {
                        database.clearTables();
                    });
                }

                // When preferences are unavailable, the restore and the whole disconnect step are
                // skipped.
                SharedPreferences preferences = AppPreferences.getPreferences();
                if (preferences != null) {
                    // Both flags are false, so the visitor id and launcher position are lost. The
                    // callback that posts the disconnect runs only after the preferences have been
                    // rewritten, which may wait for a push unregister to complete.
                    restorePreferences(preferences, false, false, () -> {
                        return disconnectInBackground(context);
                    });
                }
            } catch (Exception e) {
                // Any failure stops the remaining steps. The exception is logged and not rethrown.
                ChatSession.logException(e);
            }
        }
    }

    /**
     * Same steps as logout, except that ChatMessageHandler is not reset. Both flags are true here,
     * so the visitor id and launcher settings survive the wipe. unregisterUser calls this.
     */
    public static void resetSession(Context context) {
        if (getApplicationManager() != null) {
            try {
                ChatPrefs.reset();
                CacheManager.INSTANCE.clear();
                ChatProvider.INSTANCE.delete(context.getContentResolver(), Contracts.ConversationsContract.CONTENT_URI, null, null);
                ChatProvider.INSTANCE.delete(context.getContentResolver(), Contracts.MessagesContract.CONTENT_URI, null, null);
                ChatProvider.INSTANCE.delete(context.getContentResolver(), Contracts.ArticlesContract.CONTENT_URI, null, null);
                ChatProvider.INSTANCE.delete(context.getContentResolver(), Contracts.DepartmentsContract.CONTENT_URI, null, null);

                if (getApplicationManager() != null) {
                    final AppDatabase database = DatabaseModule.getDatabase().getValue();
                    database.getQueryExecutor().execute(() -> {
                        database.clearTables();
                    });
                }

                SharedPreferences preferences = AppPreferences.getPreferences();
                if (preferences != null) {
                    // The disconnect callback goes through disconnectInBackgroundWithReset, which
                    // posts performDisconnectOnMain.
                    restorePreferences(preferences, true, true, () -> {
                        return disconnectInBackgroundWithReset(context);
                    });
                }

            } catch (Exception e) {
                ChatSession.logException(e);
            }

        }
    }

    public static SalesIQApplicationManager getApplicationManager() {
        return applicationManager;
    }

    public static SalesIQListener getListener() {
        return listener;
    }

    /**
     * A new manager is built only when none exists yet or when ChatSession reports that the keys
     * changed. Otherwise the listeners are told of success at once. With a new manager, nothing
     * starts when there is no network: the callback gets 600 and the manager is left unstarted.
     */
    public static void init(Application application, String appKey, String accessKey, Activity activity, InitCompleteListener initCompleteListener, InitCallback initCallback, StorageOptions storageOptions) {

        if ((applicationManager == null) || (ChatSession.hasAppKeyChanged(appKey, accessKey))) {
            // A trailing region suffix such as "_eu" selects the data centre and is stripped from the key.
            int index = appKey.lastIndexOf("_");
            // With no underscore, the key is used unchanged and the region is not touched.
            if (index != -1) {
                // For "abc_" the suffix is empty. It matches no region, so the key stays "abc_".
                String location = appKey.substring(index + 1, appKey.length());
                String keyWithoutRegion = appKey.substring(0, index);
                // The match ignores case and surrounding spaces. "abc_EU" sets the EU region and
                // leaves "abc". "abc_us" matches nothing, so the whole string, suffix included,
                // stays the key.
                if ("eu".equalsIgnoreCase(location.trim())) {
                    ApiConfig.setRegion(ApiConfig.Region.EU);
                    appKey = keyWithoutRegion;
                } else if ("cn".equalsIgnoreCase(location.trim())) {
                    ApiConfig.setRegion(ApiConfig.Region.CN);
                    appKey = keyWithoutRegion;
                } else if ("in".equalsIgnoreCase(location.trim())) {
                    ApiConfig.setRegion(ApiConfig.Region.IN);
                    appKey = keyWithoutRegion;
                } else if ("au".equalsIgnoreCase(location.trim())) {
                    ApiConfig.setRegion(ApiConfig.Region.AU);
                    appKey = keyWithoutRegion;
                } else if ("jp".equalsIgnoreCase(location.trim())) {
                    ApiConfig.setRegion(ApiConfig.Region.JP);
                    appKey = keyWithoutRegion;
                }
            }

            // Runs asynchronously, and init does not wait for it. Both callbacks are empty, so
            // success or failure of the install has no effect here.
            SecurityProviderInstaller.installAsync(application, new SecurityProviderInstaller.Listener() {
                @Override
                public void onInstalled() {
                }

                @Override
                public void onInstallFailed(int errorCode, Intent recoveryIntent) {
                }
            });
            // On first init, both default to the passed activity. On re-init, the old manager's
            // current and last activities are carried over, so the new manager keeps tracking the
            // screens already open.
            Activity currentActivity = activity;
            Activity lastActivity = activity;
            if (applicationManager != null) {
                currentActivity = applicationManager.getCurrentActivity();
                lastActivity = applicationManager.getLastActivity();
            }

            // Must run before the manager is built and before the preference reads below, which
            // depend on it.
            AppPreferences.init(application, storageOptions);
            applicationManager = new SalesIQApplicationManager(application);
            // Both listeners are attached before the network check, so even the no-network path
            // leaves the complete listener on the manager.
            applicationManager.setInitCompleteListener(initCompleteListener);
            applicationManager.setInitCallback(initCallback);
            // Falls through to the end of the method, which detaches the init callback. The
            // complete listener is never called on this path.
            if (!AppPreferences.isNetworkAvailable()) {
                if (initCallback != null) {
                    initCallback.onFailure(600, "no network connection");
                }
            } else {
                SharedPreferences preferences = AppPreferences.getPreferences();
                // Checked again with the region suffix removed. The new keys are written before
                // logout on purpose. savePreferences reads salesiq_appkey and salesiq_accesskey
                // back after clearing, so the new keys are the ones that survive.
                if (ChatSession.hasAppKeyChanged(appKey, accessKey)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("salesiq_appkey", appKey);
                    editor.putString("salesiq_accesskey", accessKey);
                    editor.apply();
                    logout(application);
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("salesiq_appkey", appKey);
                    editor.putString("salesiq_accesskey", accessKey);
                    editor.apply();
                }
                // The remembered activities are applied only after start.
                applicationManager.start();
                if (currentActivity != null) {
                    applicationManager.setCurrentActivity(currentActivity);
                }
                if (lastActivity != null) {
                    applicationManager.setLastActivity(lastActivity);
                }
                ChatSession.onInitialized();
                // Returning here keeps the init callback attached to the started manager. The
                // final line runs only for the no-network case and the already-initialized case.
                return;
            }

        } else {
            // Manager exists and keys are unchanged: the complete listener and onSuccess run
            // synchronously on the caller's thread.
            if (initCompleteListener != null) {
                initCompleteListener.onComplete();
            }
            // With no init callback, the method returns before touching the manager's callback.
            if (initCallback == null) {
                return;
            }
            initCallback.onSuccess();
        }
        // After a no-network failure, or after onSuccess on an existing manager, the manager is
        // left with no init callback.
        applicationManager.setInitCallback(null);
    }

    /**
     * Stops and clears ChatPrefs, then tears down the connection. A logout request goes to the
     * server only while the session is active. The stored disconnect time is erased, and the
     * manager is told of the logout with its current activity. The manager must still be non-null
     * when the posted task runs.
     */
    private static void performDisconnect(Context context) {
        ChatPrefs.stop();
        ChatPrefs.clear();
        if (ChatSession.isSessionActive()) {
            new LogoutRequest().send();
        }
        PexManager.disconnect();
        PexManager.clearSession();

        // TimeUtils may not be created yet. Storing null under the key is skipped in that case
        // rather than failing.
        if (TimeUtils.getInstance() != null) {
            TimeUtils.getInstance().put("disconnect_uts", null);
        }

        FileShareUtil.clear(context);
        getApplicationManager().onLogout(applicationManager.getCurrentActivity());
    }

    /**
     * Returns at once to satisfy the Callback contract. The disconnect itself runs later on the
     * manager's handler.
     */
    private static VoidResult disconnectInBackground(Context context) {
        applicationManager.getHandler().post(() -> performDisconnect(context));
        return VoidResult.INSTANCE;
    }

    /**
     * Performs the same steps, in the same order, as performDisconnect. It is the variant used by
     * resetSession.
     */
    private static void performDisconnectOnMain(Context context) {
        ChatPrefs.stop();
        ChatPrefs.clear();
        if (ChatSession.isSessionActive()) {
            new LogoutRequest().send();
        }
        PexManager.disconnect();

        PexManager.clearSession();
        if (TimeUtils.getInstance() != null) {
            TimeUtils.getInstance().put("disconnect_uts", null);
        }
        FileShareUtil.clear(context);
        getApplicationManager().onLogout(applicationManager.getCurrentActivity());
    }


    private static VoidResult disconnectInBackgroundWithReset(Context context) {
        applicationManager.getHandler().post(() -> performDisconnectOnMain(context));
        return VoidResult.INSTANCE;
    }


    /**
     * Completion step for the push unregister in restorePreferences. The preferences are saved
     * before the caller's callback runs, so the posted disconnect sees the rewritten preferences.
     */
    private static void applyPreferencesThen(SharedPreferences preferences, boolean keepLauncher, boolean keepCvuid, String fcmId, boolean isTestDevice, boolean enablePush, Callback callback) {
        savePreferences(preferences, keepLauncher, keepCvuid, fcmId, isTestDevice, enablePush);
        callback.invoke();
    }

    public static void setDebugMode(boolean debugmode) {
        // Held in a static field of ChatPrefs, not persisted.
        ChatPrefs.debugMode = debugmode;
    }

    /**
     * Checks run in order: network (600), then keys (500), then the id (615). Only when all pass
     * is the visitor registered. The listener must be non-null, because every path calls it.
     */
    public static void registerUser(String id, RegisterListener listener) {

        if (!AppPreferences.isNetworkAvailable()) {
            listener.onFailure(600, "no network connection");
        } else if (ChatSession.getAppKey() == null || ChatSession.getAccessKey() == null) {
            listener.onFailure(500, "mobilisten not initialized");
        } else {
            // The null test must come first, because matching a null id would throw. Letters,
            // digits and _@.- are allowed, 1 to 100 characters. "user_01@site" passes. "user 1"
            // fails because of the space, and a 101-character id fails on length.
            if ((id == null) || (id.trim().isEmpty()) || (!Pattern.matches("^[A-Za-z0-9_@.\\-]{1,100}$", id))) {
                listener.onFailure(615, String.format("Invalid ID : %s | Given id should match %s this pattern", id, "^[A-Za-z0-9_@.\\-]{1,100}$"));
            } else {
                // Passes the register listener and a null unregister listener. unregisterUser uses
                // the same call the other way round.
                ChatSession.registerVisitor(id, listener, null);
            }
        }
    }
    /**
     * Keeps the push settings across a preference wipe. When both fcmid and pushstatus are stored,
     * the device is first unregistered from push, and saving plus the callback happen in that
     * completion. Otherwise both run synchronously on the caller's thread.
     */
    private static void restorePreferences(SharedPreferences preferences, boolean keepLauncher, boolean keepCvuid, final Callback<VoidResult> callback) {
        String storedFcmId = null;
        boolean storedIsTestDevice = false;
        boolean storedEnablePush = false;
        // Without a stored fcmid, the values written back are null, false and false.
        if (preferences.contains("fcmid")) {
            storedFcmId = preferences.getString("fcmid", null);
            storedIsTestDevice = preferences.getBoolean("istestdevice", false);
            storedEnablePush = preferences.getBoolean("enablepush", false);
        }
        final String fcmId = storedFcmId;
        final boolean isTestDevice = storedIsTestDevice;
        final boolean enablePush = storedEnablePush;
        // Either key missing means no unregister call is made. pushstatus is never written back by
        // savePreferences, so after one restore the next one always takes the direct path.
        if (!preferences.contains("fcmid") || !preferences.contains("pushstatus")) {
            savePreferences(preferences, keepLauncher, keepCvuid, fcmId, isTestDevice, enablePush);
            callback.invoke();
        } else {
            ChatSession.unregisterPush(() -> applyPreferencesThen(preferences, keepLauncher, keepCvuid, fcmId, isTestDevice, enablePush, callback));
        }
    }

    public static void setListener(SalesIQListener listener) {
        SalesIQ.listener = listener;
    }

    public static void setItems(Settings.Item... items) {
        ChatQueueHelper.setItems(items);
    }

    /**
     * Same network and key checks as registerUser. The user id is cleared first, then registration
     * runs with a null id and this listener. When that call returns false, the local session is
     * wiped with resetSession.
     */
    public static void unregisterUser(Context context, UnRegisterListener listener) {

        if (!AppPreferences.isNetworkAvailable()) {
            listener.onFailure(600, "no network connection");
        } else if (ChatSession.getAppKey() == null || ChatSession.getAccessKey() == null) {
            listener.onFailure(500, "mobilisten not initialized");
        } else {
            ChatSession.setUserId(null);
            if (!ChatSession.registerVisitor(null, null, listener)) {
                resetSession(context);
            }
        }
    }

    // Clears all preferences, then writes back the keys, the push settings and, if asked, the visitor id and launcher settings.
    private static void savePreferences(SharedPreferences preferences, boolean keepLauncher, boolean keepCvuid, String fcmId, boolean isTestDevice, boolean enablePush) {
        // Read before the clear below erases them. The launcher key is spelled "showLaucher" and
        // must match that spelling wherever it is written.
        String appKey = preferences.getString("salesiq_appkey", null);
        String accessKey = preferences.getString("salesiq_accesskey", null);
        String cvuid = preferences.getString("cvuid", null);
        // Records whether a visibility value was ever stored. It is passed on to ChatPrefs along
        // with the value.
        boolean hasLauncherVisibility = preferences.contains("showLaucher");
        int launcherMode = 0;
        int launcherX;
        boolean launcherInRightSide;
        boolean showLauncher;
        float launcherY;
        if (keepLauncher) {
            showLauncher = preferences.getBoolean("showLaucher", false);
            launcherX = AppPreferences.getLauncherX();
            launcherY = AppPreferences.getLauncherY();
            launcherMode = AppPreferences.getLauncherMode();
            launcherInRightSide = AppPreferences.isLauncherOnRightSide();
        } else {
            launcherX = 0;
            launcherInRightSide = false;
            launcherY = 0.0F;
            showLauncher = false;
        }
        SharedPreferences.Editor editor = preferences.edit();
        // The clear is committed on its own, synchronously. The values below are then written by a
        // second commit onto the emptied file.
        editor.clear();
        editor.commit();
        editor.putString("salesiq_appkey", appKey);
        editor.putString("salesiq_accesskey", accessKey);
        // Without keepCvuid, the stored visitor id is dropped. This is the logout path.
        if (keepCvuid) {
            editor.putString("cvuid", cvuid);
        }
        // A null fcmId removes the key instead of storing it, so the next restorePreferences skips
        // the push unregister.
        editor.putString("fcmid", fcmId);
        editor.putBoolean("istestdevice", isTestDevice);
        editor.putBoolean("enablepush", enablePush);
        if (keepLauncher) {
            editor.putInt("launcher_mode", launcherMode);
            editor.putInt("launcher_x", launcherX);
            editor.putFloat("launcher_y", launcherY);
            editor.putBoolean("launcher_in_right_side", launcherInRightSide);
            // Launcher visibility is restored through ChatPrefs, not through this editor.
            ChatPrefs.setLauncherVisibility(showLauncher, hasLauncherVisibility);
        }
        editor.commit();
    }

    /**
     * Push and notification settings kept in the shared preferences, plus a helper that totals
     * unread messages.
     */
    public static class PushSettings {

        /**
         * Does nothing while preferences are unavailable. The same guard applies to disableInApp
         * and setLauncherIcon.
         */
        public static void enableInApp() {
            if (AppPreferences.getPreferences() != null) {
                SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                editor.putBoolean("enableinapp", true);
                editor.apply();
            }
        }

        public static void disableInApp() {
            if (AppPreferences.getPreferences() != null) {
                SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                editor.putBoolean("enableinapp", false);
                editor.apply();
            }
        }

        /**
         * Acts only for a non-null id that differs from the stored one. Registering "tokenB" over
         * "tokenA" stores it, marks push enabled and removes pushstatus. Repeating "tokenB" does
         * nothing.
         */
        public static void registerPush(String fcmId, boolean isDevelopmentDevice) {
            if (AppPreferences.getPreferences() != null) {
                SharedPreferences preferences = AppPreferences.getPreferences();
                String currentRegID = ChatSession.getFcmId();
                if (fcmId != null && (currentRegID == null || !currentRegID.equals(fcmId))) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("fcmid", fcmId);
                    editor.putBoolean("istestdevice", isDevelopmentDevice);
                    editor.putBoolean("enablepush", true);
                    // On a first registration there is no pushstatus to drop. Removing it after a
                    // change means a later logout will not unregister using the old status.
                    if (currentRegID != null) {
                        editor.remove("pushstatus");
                    }
                    editor.apply();
                    // The server registration is sent only once pushallowed has been stored.
                    // Before that, the id is only saved locally.
                    if (preferences.contains("pushallowed")) {
                        // Built after apply(), which updates the in-memory preferences at once, so
                        // the values read back reflect the new id.
                        Map<String, String> params = new HashMap<>();
                        params.put("os", "android");
                        params.put("test_device", String.valueOf(ChatSession.isTestDevice()));
                        params.put("registration_id", ChatSession.getFcmId());
                        params.put("installation_id", ChatSession.getInstallationId());
                        params.put("_zldp", ChatSession.getZldp());
                        params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
                        params.put("device_info", AppPreferences.getDeviceInfo());
                        params.put("name", ChatSession.getDisplayName());
                        // Email is included only when one is stored.
                        if (VisitorInfo.getEmail() != null) {
                            params.put("email", VisitorInfo.getEmail());
                        }
                        new PushRegisterRequest(ChatSession.getScreenName(), ChatSession.getVisitorId(), params, true, null).send();
                    }
                }
            }
        }

        /**
         * Totals UNREAD_COUNT across conversation rows where it is non-zero: rows of 2, 0 and 3
         * give 5. On an exception, the sum so far is returned, which is 0 if the query itself
         * failed. The cursor is always closed.
         */
        public static int getUnreadCount() {
            int unRead = 0;
            Cursor cursor = null;
            try {
                cursor = ChatProvider.INSTANCE.rawQuery("SELECT * FROM SIQ_CONVERSATIONS" + " WHERE " + "UNREAD_COUNT" + " != 0");
                while (cursor.moveToNext()) {
                    unRead = unRead + cursor.getInt(cursor.getColumnIndexOrThrow("UNREAD_COUNT"));
                }
            } catch (Exception e) {
                ChatSession.logException(e);
            } finally {
                if(cursor != null){
                    cursor.close();
                }
            }
            return unRead;
        }
        /**
         * Stored in the outer class's static field, shared with getNotificationListener.
         */
        public static void setNotificationListener(NotificationListener notificationListener) {
            SalesIQ.notificationListener = notificationListener;
        }

        public static NotificationListener getNotificationListener() {
            return notificationListener;
        }

        /**
         * Stores the given drawable resource id under ic_launcher.
         */
        public static void setLauncherIcon(int launcherIcon) {
            if (AppPreferences.getPreferences() != null) {
                SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                editor.putInt("ic_launcher", launcherIcon);
                editor.apply();
            }
        }
    }

    /** The visitor's details as a form answered on the chat screen sets them (see VisitorInfo). */
    public static class Visitor {

        /**
         * Each setter delegates to VisitorInfo, so the same checks apply: an empty name, a null
         * phone or an invalid email is silently ignored.
         */
        public static void setName(String name) {
            VisitorInfo.setName(name);
        }

        public static void setEmail(String email) {
            VisitorInfo.setEmail(email);
        }

        public static void setContactNumber(String phone) {
            VisitorInfo.setPhone(phone);
        }
    }

    /**
     * Visitor details. Name, email and phone are persisted in preferences, custom data goes to
     * ChatQueueHelper's store, and visitorName lives only in memory.
     */
    public static class VisitorInfo {

        /**
         * In-memory only and separate from the livechatname preference that setName writes.
         */
        public static String visitorName = null;

        /**
         * Pairs with a null key or a null value are dropped silently.
         */
        public static void addCustomData(String key, String value) {
            if (key != null && value != null) {
                ChatQueueHelper.getCustomDataStore().put(key, value);
            }
        }

        /**
         * Returns the store's current state value, cast without a check to HashMap.
         */
        public static HashMap<String, String> getCustomData() {
            return (HashMap<String, String>) ChatQueueHelper.getCustomDataStore().getState().getValue();
        }

        /**
         * Returns null when preferences are unavailable or no value was stored. getEmail behaves
         * the same way.
         */
        public static String getPhone() {
            if (AppPreferences.getPreferences() != null) {
                return AppPreferences.getPreferences().getString("livechatphone", null);
            }
            return null;
        }

        public static String getEmail() {
            if (AppPreferences.getPreferences() != null) {
                return AppPreferences.getPreferences().getString("livechatemail", null);
            }
            return null;
        }

        public static String getVisitorName() {
            return visitorName;
        }

        /**
         * A null phone is ignored. Any other string is stored without a format check.
         */
        public static void setPhone(String phone) {
            if (phone == null) {
                return;
            }

            if (AppPreferences.getPreferences() != null) {
                SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                editor.putString("livechatphone", phone);
                editor.apply();
            }
        }

        /**
         * Invalid or null emails are dropped silently. ChatApi.setVisitorEmail throws for the same
         * input instead.
         */
        public static void setEmail(String email) {
            if (email == null) {
                return;
            }
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                return;
            }
            if (AppPreferences.getPreferences() != null) {
                SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                editor.putString("livechatemail", email);
                editor.apply();

                // Without a stored name, the part of the email before '@' becomes the name.
                if (ChatSession.getSavedName(false) == null && getEmail() != null) {
                    // For an email whose local part is ab12, the stored name becomes ab12. When
                    // the local part is empty, setName ignores the empty string.
                    String[] nameFromEmail = getEmail().split("@");
                    // split drops trailing empty strings, so the array can be empty. This guard
                    // keeps index 0 from failing.
                    if (nameFromEmail.length > 0) {
                        setName(nameFromEmail[0]);
                    }
                }
            }
        }

        /**
         * Adds the listener to ChatQueueHelper's shared event listener list.
         */
        public static void addEventListener(Address listener) {
            ChatQueueHelper.EventListeners.getInstance().add(listener);
        }

        public static void setName(String name) {

            // Null or empty names are ignored, as are calls made while preferences are
            // unavailable.
            if (TextUtils.isEmpty(name) || AppPreferences.getPreferences() == null) {
                return;
            }

            SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
            editor.putString("livechatname", name);
            editor.apply();
        }

        public static void setVisitorName(String visitorname) {
            visitorName = visitorname;
        }

        /**
         * Opens the chat screen with a question. Nothing happens before init, for a blank
         * question, or when any ChatSession gate below fails. When online, the first open chat is
         * reused, else the first closed one. Otherwise a temporary chat "temp_chid" is used and
         * carries the question.
         */
        public static void startChat(String question) {

            if (SalesIQ.getApplicationManager() != null) {
                String chatId = "temp_chid";
                boolean isTemp = true;
                boolean isOnline = ChatSession.isOnline();

                // "   " counts as blank because of the trim. The gates are checked in order, and
                // the first one that fails ends the call silently.
                if (question == null || question.trim().length() <= 0 || ChatSession.isChatLimitReached() || !ChatSession.isChatAllowed() || !ChatSession.isAppActive() || !ChatSession.isSessionActive() || !ChatSession.isVisitorAllowed() || !ChatSession.canStartChat()) {
                    return;
                }

                // When offline, the temporary chat is always chosen, even when earlier chats
                // exist.
                if (isOnline) {
                    List<String> activeChatsIds = ChatSession.getOpenChatIds();
                    List<String> inactiveChatsIds = ChatSession.getClosedChatIds();
                    if (activeChatsIds.size() > 0) {
                        chatId = activeChatsIds.get(0);
                        isTemp = false;
                    } else if (inactiveChatsIds.size() > 0) {
                        chatId = inactiveChatsIds.get(0);
                        isTemp = false;
                    }
                }
                Chat chat = ChatSession.getChat(chatId);

                // Shows a toast only when this chat cannot open offline and there is no network.
                // Otherwise the screen opens, even offline.
                if (!ChatSession.canOpenOffline(chat) && !AppPreferences.isNetworkAvailable()) {
                    Toast.makeText(SalesIQ.getApplicationManager().getCurrentActivity(), StringIds.networkUnavailable, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(SalesIQ.getApplicationManager().getCurrentActivity(), ChatActivity.class);
                    // When no chat is found, the temporary chat is reset and the chosen id is sent
                    // as is. When a chat is found, its own id replaces the chosen one.
                    if (chat == null) {
                        ChatSession.resetTempChat();
                    } else {
                        chatId = chat.getId();
                    }
                    intent.putExtra("chid", chatId);
                    // Only a temporary chat receives the question. An existing chat is opened
                    // without it.
                    if (isTemp) {
                        intent.putExtra("question", question);
                    }
                    intent.putExtra("mode", "SINGLETASK");
                    // NEW_TASK is set so the activity can be started from whatever context the
                    // manager reports as current.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SalesIQ.getApplicationManager().getCurrentActivity().startActivity(intent);
                }
            }
        }
    }

    /**
     * Static list of conversation ids in insertion order, kept free of duplicates by the add and
     * remove helpers.
     */
    public static class ConversationIds {


        private static ArrayList<String> conversationIds = new ArrayList<>();

        public static void removeConversationId(String conversationId) {
            // The list holds no duplicates, so removing the first match removes the id entirely.
            // Unknown ids are ignored.
            if (conversationIds.contains(conversationId)) {
                conversationIds.remove(conversationId);
            }
        }

        public static void addConversationId(String conversationId) {
            if (!conversationIds.contains(conversationId)) {
                conversationIds.add(conversationId);
            }
        }

        /**
         * Returns the shared list itself, so callers' changes affect the stored ids.
         */
        public static ArrayList<String> getConversationIds() {
            return conversationIds;
        }
    }

    /**
     * Chat settings held in static fields and lost when the process ends, plus chat entry points.
     * The fetch methods check the keys (500) and the enabled state (605) before doing any work.
     */
    public static class ChatApi {


        private static String chatTitle = null;

        private static boolean chatEnabled = false;

        private static HashMap<Integer, String> messageIds = new HashMap<Integer, String>();

        private static String chatId = null;
        /**
         * Starts from the IntegerIds.waitTime resource value until setWaitTime runs after init.
         */
        private static int waitTime = IntegerIds.waitTime;
        private static ArrayList<String> departmentIds;

        private static SalesIQChatListener chatListener = null;

        public static boolean isChatEnabled() {
            return chatEnabled;
        }

        public static void openChat(String chatId) {
            ChatSession.openChat(chatId);
        }

        /**
         * Only key and enabled checks are done here. Network handling, if any, is left to
         * ChatSession.fetchOperatorImage.
         */
        public static void requestChatWithDepartment(String departmentId, Boolean chatMode, OperatorImageListener operatorImageListener) {
            if (ChatSession.getAppKey() == null || ChatSession.getAccessKey() == null) {
                operatorImageListener.onFailure(500, "mobilisten not initialized");
            } else if (!ChatSession.isEnabled()) {
                operatorImageListener.onFailure(605, "mobilisten disabled");
            } else {
                ChatSession.fetchOperatorImage(departmentId, chatMode, operatorImageListener);
            }
        }

        /**
         * Without preferences, or while the cache is fresh or the network is down, the cached
         * departments are returned. Otherwise a PresenceTask refreshes them and answers the
         * listener. When the cached list is empty, the listener is not called on the cached paths.
         */
        public static void fetchDepartments(DepartmentListener listener) {

            if (ChatSession.getAppKey() == null || ChatSession.getAccessKey() == null) {
                listener.onFailure(500, "mobilisten not initialized");
            } else if (!ChatSession.isEnabled()) {
                listener.onFailure(605, "mobilisten disabled");
            } else {
                SharedPreferences preferences = AppPreferences.getPreferences();
                ArrayList<Department> departments = new ArrayList<>();
                if (preferences == null) {
                    ArrayList<ChatAgent> chatAgentArrayList = DepartmentUtils.getDepartments();
                    if (chatAgentArrayList.size() > 0) {
                        for (int i = 0; i < chatAgentArrayList.size(); i++) {
                            ChatAgent chatAgent = chatAgentArrayList.get(i);
                            departments.add(new Department(chatAgent.getId(), chatAgent.getName(), chatAgent.canAcceptChat()));
                        }
                        listener.onSuccess(departments);
                    }
                } else {
                    // A missing time reads as 0, which is passed to isRefreshRequired as the last
                    // fetch time.
                    long agentTime = preferences.getLong("DEPARTMENT_API_TIME", 0);
                    try {
                        if (ChatSession.isRefreshRequired(agentTime) && AppPreferences.isNetworkAvailable()) {
                            PresenceTask dataUpdater = new PresenceTask(ChatSession.getPortalId(), listener);
                            // The refresh is told not to notify status, and it reports to the
                            // department listener passed in.
                            dataUpdater.setNotifyStatus(false);
                            dataUpdater.start();
                        } else {
                            ArrayList<ChatAgent> chatAgentArrayList = DepartmentUtils.getDepartments();
                            if (chatAgentArrayList.size() > 0) {
                                for (int i = 0; i < chatAgentArrayList.size(); i++) {
                                    ChatAgent chatAgent = chatAgentArrayList.get(i);
                                    departments.add(new Department(chatAgent.getId(), chatAgent.getName(), chatAgent.canAcceptChat()));
                                }
                                listener.onSuccess(departments);
                            }
                        }
                    } catch (Exception e) {
                        ChatSession.logException(e);
                    }
                }
            }
        }

        /**
         * Replaces any earlier ids instead of appending: adding "a" then "b" leaves only ["b"].
         * Passing null clears the list.
         */
        public static void addDepartmentId(String departmentId) {
            if (departmentId != null) {
                departmentIds = new ArrayList<>();
                departmentIds.add(departmentId);
            } else {
                departmentIds = null;
            }
        }

        public static ArrayList<String> getDepartmentIds() {
            return departmentIds;
        }

        /**
         * Keeps the caller's list object itself, not a copy.
         */
        public static void setDepartmentIds(ArrayList<String> departmentIds) {
            ChatApi.departmentIds = departmentIds;
        }

        public static String getChatId() {
            return chatId;
        }

        public static void setChatId(String chatId) {
            ChatApi.chatId = chatId;
        }

        /**
         * A null type selects every chat. Otherwise only chats of that type are mapped.
         */
        public static void fetchConversations(ConversationListener conversationListener) {
            fetchConversationsFor(null, conversationListener);
        }

        public static void fetchConversationsFor(ConversationType conversationType, ConversationListener conversationListener) {
            try {
                if (ChatSession.getAppKey() == null || ChatSession.getAccessKey() == null) {
                    conversationListener.onFailure(500, "mobilisten not initialized");
                } else if (!ChatSession.isEnabled()) {
                    conversationListener.onFailure(605, "mobilisten disabled");
                } else {
                    conversationListener.onSuccess(conversationType == null
                            ? ChatSession.toConversations(ConversationsUtil.getLastMessageMappedConversations(ChatSession.getAllChats()))
                            : ChatSession.toConversations(ConversationsUtil.getLastMessageMappedConversations(ChatSession.getChats(conversationType))));
                }
            } catch (Exception e) {
                // Failures are logged only, so the listener gets no callback.
                ChatSession.logException(e);
            }
        }

        public static SalesIQChatListener getChatListener() {
            return chatListener;
        }

        public static void setChatListener(SalesIQChatListener chatListener) {
            ChatApi.chatListener = chatListener;
        }

        /**
         * A null emailId fails inside the matcher before the check, so it raises
         * NullPointerException rather than InvalidEmailException.
         */
        public static void setVisitorEmail(String emailId) throws InvalidEmailException {
            // If the email id doesn't match the pattern, throws the InvalidEmailException.
            if (!Patterns.EMAIL_ADDRESS.matcher(emailId).matches()) {
                throw new InvalidEmailException("Invalid Email ID '" + emailId + "'");
            }
            // Stored in ChatQueueHelper, not in the livechatemail preference that
            // VisitorInfo.setEmail writes.
            ChatQueueHelper.VisitorEmail.getInstance().set(emailId);
        }

        /**
         * Ignored entirely before init. Afterwards the value is stored and a launcher refresh is
         * posted to the manager's handler.
         */
        public static void setWaitTime(int waitTime) {
            if (SalesIQ.getApplicationManager() != null) {
                ChatApi.waitTime = waitTime;
                SalesIQ.getApplicationManager().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        SalesIQ.getApplicationManager().refreshLauncher();
                    }
                });
            }
        }

        public static int getWaitTime() {
            return waitTime;
        }

        public static void setChatTitle(String chatTitle) {
            ChatApi.chatTitle = chatTitle;
        }

        public static String getChatTitle() {
            return chatTitle;
        }

        /**
         * Each component maps to one boolean preference key. A component not listed here produces
         * an apply with no changes.
         */
        public static void setComponentEnabled(ChatComponent component, boolean status) {
            if (component == null) {
                return;
            }

            if (AppPreferences.getPreferences() != null) {
                SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                if (component == ChatComponent.operatorImage) {
                    editor.putBoolean("component_operator_image", status);
                } else if (component == ChatComponent.rating) {
                    editor.putBoolean("component_rating", status);
                } else if (component == ChatComponent.feedback) {
                    editor.putBoolean("component_feedback", status);
                } else if (component == ChatComponent.screenshot) {
                    editor.putBoolean("screen_shot", status);
                } else if (component == ChatComponent.prechatForm) {
                    editor.putBoolean("prechat_form", status);
                } else if (component == ChatComponent.visitorName) {
                    editor.putBoolean("visitor_name", status);
                } else if (component == ChatComponent.emailTranscript) {
                    editor.putBoolean("email_transcript", status);
                } else if (component == ChatComponent.fileShare) {
                    editor.putBoolean("file_share", status);
                }

                editor.apply();
            }
        }

        public static boolean isOnline() {
            return ChatSession.isOnline();
        }

        /**
         * Shows the chat screen with a predefined question.
         *
         * @param message the predefined question
         **/
        public static void openChatWithMessage(String message) {
            // No-op before init. The question goes to the manager's current activity.
            if (SalesIQ.getApplicationManager() != null) {
                ChatSession.openChatWithQuestion(SalesIQ.getApplicationManager().getCurrentActivity(), message);
            }
        }

        public static void openChatWithDefaults() {
            if (SalesIQ.getApplicationManager() != null) {
                // Uses ChatMessageHandler's current config. The two flags are passed as false and
                // true.
                ChatSession.launchChat(SalesIQ.getApplicationManager().getCurrentActivity(), false, true, ChatMessageHandler.getConfig());
            }
        }

        public static void openChatScreen() {
            if (SalesIQ.getApplicationManager() != null) {
                ChatSession.openChatScreen(SalesIQ.getApplicationManager().getCurrentActivity());
            }
        }

        public static void setChatMode(boolean visible) {
            // Passes true as the second argument, the same slot savePreferences fills with whether
            // a showLaucher value was stored.
            ChatPrefs.setLauncherVisibility(visible, true);
        }

        public static void setChatVisibility(boolean visible) {
            ChatPrefs.setVisibility(visible);
        }

        /**
         * Same pattern as setWaitTime: ignored before init, otherwise stored with a launcher
         * refresh posted to the handler.
         */
        public static void setChatEnabled(boolean enabled) {
            if (SalesIQ.getApplicationManager() != null) {
                ChatApi.chatEnabled = enabled;
                SalesIQ.getApplicationManager().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        SalesIQ.getApplicationManager().refreshLauncher();
                    }
                });
            }
        }
    }

    /**
     * Registered action ids (a raw list with no duplicates or nulls), the action listener, and a
     * timeout kept in preferences.
     */
    public static class ActionSettings {


        private static ArrayList actionIds = new ArrayList();
        private static SalesIQActionListener actionListener;

        /**
         * Null and already-present ids are ignored, so each id is stored at most once.
         */
        public static void addAction(String actionId) {
            if (actionId != null && !actionIds.contains(actionId)) {
                actionIds.add(actionId);
            }
        }

        public static void setActionListener(SalesIQActionListener actionListener) {
            ActionSettings.actionListener = actionListener;
        }

        /**
         * Stored as given under timeout. Nothing here checks the range or unit.
         */
        public static void setTimeout(long timeout) {
            if (AppPreferences.getPreferences() != null) {
                SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                editor.putLong("timeout", timeout);
                editor.apply();
            }
        }

        public static void removeAction(String actionId) {
            if (actionId != null && actionIds.contains(actionId)) {
                actionIds.remove(actionId);
            }
        }

        public static void clearActions() {
            actionIds.clear();
        }
    }

    /**
     * FAQ access: article and category fetches follow the same key, enabled and network checks,
     * each reporting to the listener passed in.
     */
    public static class FaqApi {


        private static SalesIQFAQListener faqListener;

        public static void fetchFaqs(FAQListener faqListener) {
            fetchFaqsForCategory(null, faqListener);
        }

        /**
         * After the checks, a needed sync fetches articles remotely through ArticleListFetcher.
         * Otherwise they are read locally. A null categoryId means all articles. Exceptions are
         * only logged.
         */
        public static void fetchFaqsForCategory(String categoryId, FAQListener faqListener) {
            try {
                if (ChatSession.getAppKey() == null || ChatSession.getAccessKey() == null) {
                    faqListener.onFailure(500, "mobilisten not initialized");
                } else if (!ChatSession.isEnabled()) {
                    faqListener.onFailure(605, "mobilisten disabled");
                } else {
                    if (!AppPreferences.isNetworkAvailable()) {
                        faqListener.onFailure(600, "no network connection");
                        return;
                    }
                    // The category id is validated only on the local path. A sync passes it to the
                    // fetcher unchecked.
                    if (ChatSession.isArticleSyncNeeded()) {
                        (new ArticleListFetcher(categoryId, 99, faqListener)).start();
                    } else {
                        ArrayList<Article> articles;
                        if (categoryId == null) {
                            articles = ChatSession.getArticles(null);
                        } else if (!ChatSession.isValidCategoryId(categoryId)) {
                            // Reported as 608, and no articles are returned.
                            faqListener.onFailure(608, "invalid category id");
                            return;
                        } else {
                            articles = ChatSession.getArticles(categoryId);
                        }

                        faqListener.onSuccess(articles);
                    }
                }
            } catch (Exception e) {
                ChatSession.logException(e);
            }
        }

        public static void fetchCategories(FAQCategoryListener categoryListener) {
            fetchCategoriesByIds(null, categoryListener);
        }

        /**
         * Always fetches from the network after the checks. A null array is passed to the fetcher
         * as is, which is how fetchCategories asks for all categories.
         */
        public static void fetchCategoriesByIds(String[] categoryIds, FAQCategoryListener categoryListener) {
            try {
                if (ChatSession.getAppKey() == null || ChatSession.getAccessKey() == null) {
                    categoryListener.onFailure(500, "mobilisten not initialized");
                } else if (!ChatSession.isEnabled()) {
                    categoryListener.onFailure(605, "mobilisten disabled");
                } else {
                    if (!AppPreferences.isNetworkAvailable()) {
                        categoryListener.onFailure(600, "no network connection");
                        return;
                    } else {
                        (new CategoryListFetcher(categoryIds, categoryListener)).start();
                    }
                }
            } catch (Exception e) {
                ChatSession.logException(e);
            }
        }

        public static SalesIQFAQListener getFaqListener() {
            return faqListener;
        }

        /**
         * No-op before init. When a sync is needed, it is started without a listener and not
         * awaited, and the article opens immediately.
         */
        public static void openArticle(String articleId, OpenArticleListener openArticleListener) {
            if (SalesIQ.getApplicationManager() != null) {
                try {
                    if (ChatSession.getAppKey() == null || ChatSession.getAccessKey() == null) {
                        openArticleListener.onFailure(500, "mobilisten not initialized");
                    } else if (!ChatSession.isEnabled()) {
                        openArticleListener.onFailure(605, "mobilisten disabled");
                    } else {
                        if (ChatSession.isArticleSyncNeeded()) {
                            (new ArticleListFetcher(null, 99, "")).start();
                        }

                        ChatSession.openArticle(SalesIQ.getApplicationManager().getCurrentActivity(), articleId, openArticleListener);
                    }
                } catch (Exception e) {
                    ChatSession.logException(e);
                }
            }
        }

        /**
         * Stored statically and read back through getFaqListener.
         */
        public static void setFaqListener(SalesIQFAQListener faqListener) {
            FaqApi.faqListener = faqListener;
        }

        /**
         * To view Articles from the Dashboard
         *
         * @param visible requires <code>true</code> or <code>false</code>.
         **/
        public static void setArticlesEnabled(boolean visible) {
            if (AppPreferences.getPreferences() != null) {
                SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                editor.putBoolean("enablearticles", visible);
                editor.apply();
            }
        }
    }

    /**
     * Conversation list title and visibility, stored in preferences.
     */
    public static class ConversationSettings {

        public static void setConversationTitle(String chatTitle) {
            // Null or blank titles are ignored, so an earlier title is kept.
            if (chatTitle != null && chatTitle.trim().length() > 0) {
                if (AppPreferences.getPreferences() != null) {
                    SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                    editor.putString("conversation_title", chatTitle);
                    editor.apply();
                }
            }
        }

        /**
         * To view Conversation List
         *
         * @param visible requires <code>true</code> or <code>false</code>.
         **/
        public static void setConversationEnabled(boolean visible) {
            if (AppPreferences.getPreferences() != null) {
                SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                editor.putBoolean("enableconversation", visible);
                editor.apply();
            }
        }
    }

}
