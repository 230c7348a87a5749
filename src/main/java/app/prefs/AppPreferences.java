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

    /** The device and SDK facts a debug log carries, as a JSON object. */
    public static String getDebugInfo() {
        org.json.JSONObject info = new org.json.JSONObject();
        try {
            Context context = context();
            info.put("app", context == null ? null : context.getPackageName());
            info.put("os", "Android " + android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")");
            info.put("device", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
            info.put("network", isNetworkAvailable());
        } catch (org.json.JSONException ignored) {
            // put only fails on non-finite numbers
        }
        return info.toString();
    }
}
