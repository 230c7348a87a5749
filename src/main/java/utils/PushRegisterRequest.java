package utils;

import android.content.SharedPreferences;

import java.util.Map;

import app.chat3.ChatSession;
import app.http.HttpUtils;
import app.prefs.AppPreferences;

/**
 * Registers the device's push token for the visitor on the server, or removes it. Runs on its own thread; a
 * registration that the server takes is remembered as "pushstatus"; onDone (may be null) runs afterwards either way.
 */
public class PushRegisterRequest {
    private final String screenName;
    private final String visitorId;
    private final Map<String, String> params;
    private final boolean register;
    private final Runnable onDone;

    public PushRegisterRequest(String screenName, String visitorId, Map<String, String> params, boolean register, Runnable onDone) {
        this.screenName = screenName;
        this.visitorId = visitorId;
        this.params = params;
        this.register = register;
        this.onDone = onDone;
    }

    public void send() {
        new Thread(() -> {
            try {
                // Registering POSTs the params; removing sends DELETE with no body, whatever the
                // params hold.
                HttpUtils.Reply reply = HttpUtils.send(register ? "POST" : "DELETE",
                        "/visitor/v2/" + screenName + "/visitors/" + visitorId + "/push", register ? params : null);
                SharedPreferences prefs = AppPreferences.getPreferences();
                // A refused reply, or no preferences, leaves "pushstatus" as it was.
                if (reply.isSuccess() && prefs != null) {
                    if (register) {
                        // commit() writes at once, so the status is stored before onDone runs.
                        prefs.edit().putBoolean("pushstatus", true).commit();
                    } else {
                        prefs.edit().remove("pushstatus").commit();
                    }
                }
            } catch (Exception e) {
                // The error is logged and not rethrown, so onDone below still runs.
                ChatSession.logException(e);
            }
            // onDone runs on the "livechat-push" thread, not on the main thread.
            if (onDone != null) {
                onDone.run();
            }
        }, "livechat-push").start();
    }
}
