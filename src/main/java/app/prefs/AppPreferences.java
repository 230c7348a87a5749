package app.prefs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import options.StorageOptions;

/** The SDK's preferences file and the device facts the SDK asks for. */
public final class AppPreferences {
    private static final String FILE = "siq_session";
    private static Application application;

    private AppPreferences() {
    }

    public static void init(Application app, StorageOptions storageOptions) {
        application = app;
    }

    private static Context context() {
        return application != null ? application : MobilistenInitProvider.getAppContext();
    }

    /** The SDK's preferences; null before the app's context is known. */
    public static SharedPreferences getPreferences() {
        Context context = context();
        return context == null ? null : context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean isNetworkAvailable() {
        Context context = context();
        ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Real-time connection (PexManager)

    /** The SDK's log tag. */
    public static String getTag() {
        return "LiveChat";
    }

    /** The real-time client's agent, sent as X-Pex-Agent: the platform, its version and the device model. */
    public static String getPexAgent() {
        return "Android/" + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.MODEL + ")";
    }

    /** The device's id (Android's ANDROID_ID); null before the app's context is known. */
    public static String getDeviceId() {
        Context context = context();
        return context == null ? null
                : android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }
}
