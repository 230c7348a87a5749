package app.form;

import java.util.HashMap;
import java.util.Map;

import app.chat3.ChatSession;
import app.http.HttpUtils;

/**
 * What the visitor is typing, sent to the chat's operator as a preview while the visitor writes (POST
 * .../conversations/{chat}/typing), on a thread of its own.
 */
public class MessageSender extends Thread {
    private final String departmentId;
    private final String message;
    private final String sessionKey;
    private final String chatId;

    public MessageSender(String departmentId, String message, String sessionKey, String chatId) {
        this.departmentId = departmentId;
        this.message = message;
        this.sessionKey = sessionKey;
        this.chatId = chatId;
    }

    public void send() {
        // Without a chat id no thread starts. Call this once only: starting the same Thread twice
        // throws IllegalThreadStateException.
        if (chatId != null) start();
    }

    @Override
    public void run() {
        try {
            Map<String, String> form = new HashMap<>();
            form.put("message", message);
            form.put("department_id", departmentId);
            form.put("session", sessionKey);
            HttpUtils.send("POST", "/visitor/v2/" + ChatSession.getScreenName() + "/conversations/" + chatId + "/typing", form);
        } catch (Exception e) {
            ChatSession.logException(e);
        }
    }
}
