package api;

import app.chat3.ChatSession;
import app.http.HttpUtils;

/** Tells the server that the visitor's session has ended, and ends it here. Sent from the SDK's background thread. */
public class LogoutRequest {

    public void send() {
        try {
            // A failed request is only logged, and the session still ends below.
            HttpUtils.send("POST", ChatSession.getSessionPath() + "/logout", null);
        } catch (Exception e) {
            ChatSession.logException(e);
        }
        ChatSession.endSession();
    }
}
