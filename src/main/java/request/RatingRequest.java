/*
 * Sends the visitor's rating and feedback as a form on a background thread, then reports the
 * outcome on the main thread. send starts the thread only when a conversation id is set, so a null
 * id means no request and no callback. Once started, run ends by posting one status to the
 * callback, whether the call answered or threw.
 */
package request;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import app.chat3.ChatSession;
import app.http.HttpUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The visitor's rating of an ended chat (3 good, 2 okay, 1 bad; 0 none) and feedback (POST
 * .../conversations/{id}/rating); the callback hears the server's HTTP status on the main thread (600 without a network).
 */
public class RatingRequest extends Thread {
    private final String conversationId;
    private final int rating;
    private final String feedback;
    private final Function1<Integer, Unit> callback;

    public RatingRequest(String conversationId, int rating, String feedback, Function1<Integer, Unit> callback) {
        this.conversationId = conversationId;
        this.rating = rating;
        this.feedback = feedback;
        this.callback = callback;
    }

    public void send() {
        if (conversationId != null) start();
    }

    @Override
    public void run() {
        int status;
        try {
            Map<String, String> form = new HashMap<>();
            form.put("rating", String.valueOf(rating));
            form.put("feedback", feedback);
            status = HttpUtils.send("POST", "/visitor/v2/" + ChatSession.getScreenName() + "/conversations/"
                    + conversationId + "/rating", form).status;
        } catch (Exception e) {
            ChatSession.logException(e);
            // A thrown call still yields a status here, so the callback fires once for every
            // started request.
            status = 600;
        }
        // result is an effectively final copy of status, which the lambda needs in order to
        // capture it.
        int result = status;
        new Handler(Looper.getMainLooper()).post(() -> callback.invoke(result));
    }
}
