package request;

import java.util.HashMap;
import java.util.Map;

import app.chat3.ChatSession;
import app.http.HttpUtils;

/**
 * Ends a chat on the server (POST .../conversations/{id}/end), by its server conversation or its chat id; notify says
 * whether the operator is told. The server then ends the chat over the real-time connection, which the chat screen shows.
 */
public class EndChatRequest extends Thread {
    private final String conversationId;
    private final boolean notifyOperator;

    public EndChatRequest(String conversationId, boolean notifyOperator) {
        this.conversationId = conversationId;
        this.notifyOperator = notifyOperator;
    }

    public void send() {
        // With a null id the thread never starts. A Thread starts only once, so a second send()
        // throws IllegalThreadStateException.
        if (conversationId != null) start();
    }

    @Override
    public void run() {
        try {
            Map<String, String> form = new HashMap<>();
            // Sent as the text "true" or "false".
            form.put("notify", String.valueOf(notifyOperator));
            HttpUtils.Reply reply = HttpUtils.send("POST",
                    "/visitor/v2/" + ChatSession.getScreenName() + "/conversations/" + conversationId + "/end", form);
            // Refusals and exceptions are only logged, and the caller learns of neither.
            if (!reply.isSuccess()) ChatSession.log("End chat refused: " + reply.errorMessage());
        } catch (Exception e) {
            ChatSession.logException(e);
        }
    }
}
