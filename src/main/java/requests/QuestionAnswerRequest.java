/*
 * Posts the visitor's new question to reopen an ended chat on a background thread, then hands a
 * chat id and a status code to the callback on the main thread. Unlike the rating and end
 * requests, send starts the thread even with no conversation id; run then addresses the chat by
 * its chat id. The reply's data can replace the chat id, and otherwise the id passed in is
 * reported back.
 */
package requests;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import app.chat3.ChatSession;
import app.http.HttpUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Reopens an ended chat with the visitor's new question (POST .../conversations/{id}/reopen); the callback hears, on
 * the main thread, the chat's id and its status as the server gives them (its HTTP status when refused).
 */
public class QuestionAnswerRequest extends Thread {
    private final String message;
    private final String chatId;
    private final String questionId;
    private final String conversationId;
    private final Function2<String, Integer, Unit> callback;

    public QuestionAnswerRequest(String message, String chatId, String questionId, String conversationId,
                                 Function2<String, Integer, Unit> callback) {
        this.message = message;
        this.chatId = chatId;
        this.questionId = questionId;
        this.conversationId = conversationId;
        this.callback = callback;
    }

    public void send() {
        start();
    }

    @Override
    public void run() {
        String id = chatId;
        int status;
        try {
            Map<String, String> form = new HashMap<>();
            form.put("message", message);
            form.put("question_id", questionId);
            // With conversationId null the path becomes .../conversations/<chatId>/reopen.
            String target = conversationId != null ? conversationId : chatId;
            HttpUtils.Reply reply = HttpUtils.send("POST",
                    "/visitor/v2/" + ChatSession.getScreenName() + "/conversations/" + target + "/reopen", form);
            // On success the status is the reply's own status field, not the HTTP code; on refusal
            // it is the HTTP code.
            status = reply.isSuccess() ? ChatSession.asInt(reply.data().get("status")) : reply.status;
            // chat_id is read whether or not the reply succeeded, so any reply that carries one
            // replaces the id.
            if (reply.data().get("chat_id") != null) id = ChatSession.asString(reply.data().get("chat_id"));
        } catch (Exception e) {
            ChatSession.logException(e);
            status = 600;
        }
        // Assigning chat_id is the last step of the try, so when anything throws, id still holds
        // chatId and status becomes 600.
        String updatedId = id;
        int result = status;
        new Handler(Looper.getMainLooper()).post(() -> callback.invoke(updatedId, result));
    }
}
