package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The operator's side of live chat, for a run or a test to act as the operator on a visitor's conversation (found by
 * its id or chat id): accept the waiting chat, send a text message, type, move its queue position, end it. Each
 * action reaches the visitor's SDK over the real-time endpoint (Realtime.push), in the events the SDK reads: a new or
 * queued chat (mtype 104), a chat message (2), typing (12), a chat event (110, the operator joining) and the chat's
 * end (105). Each returns false when the visitor has no open real-time session (or there is no such conversation).
 *
 * It also takes the visitor's messages sent through GET /{portal}/sendmessage.ls?avuid&msg[&meta]. While the visitor
 * answers its portal's form (ChatEndpoints.visitorForms, begun when the chat screen fetched it), each message is the
 * answer to the form's next question: it is kept, and the reply is the question after it, [{"objString": {"msg",
 * "dname", "meta", "mtime"}}], or [{"objString": "context_completed"}] after the last. Any other message goes into the
 * visitor's latest conversation that has not ended, where the operator sees it, and completes the visitor's form.
 */
public final class Operator {
    /** The state of a chat as the events give it ("chat_status.state"): waiting, open (answered), ended. */
    public static final int WAITING = 1, OPEN = 2, ENDED = 4;

    private final StubServer server;
    private int nextEvent = 1;

    Operator(StubServer server) {
        this.server = server;
        server.route("GET", "/([^/]+)/sendmessage.ls", this::sendMessage);
    }

    /** Accepts the visitor's waiting chat: it becomes open, and the operator joins it. */
    public boolean accept(String conversationId, String operatorName) {
        MessageEndpoints.Conversation conversation = server.messages.conversation(conversationId);
        if (conversation == null || !push(conversation, 104, chat(conversation, OPEN, "accept"))) return false;
        Map<String, Object> join = event(conversation, operatorName, operatorName + " joined the chat");
        join.put("action", "joinsupport");
        join.put("mode", "JOIN_SUPPORT");
        return push(conversation, 110, join);
    }

    /** The operator's text message: kept in the conversation, and sent to the visitor. */
    public MessageEndpoints.Message sendText(String conversationId, String operatorName, String text) {
        MessageEndpoints.Message message = server.messages.addOperatorMessage(conversationId, operatorName, text);
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("chid", server.messages.conversation(conversationId).chatId);
        event.put("mtype", 12);
        event.put("msgid", message.id);
        event.put("msg", text);
        event.put("sender", message.senderId);
        event.put("dname", operatorName);
        event.put("time", message.time);
        push(server.messages.conversation(conversationId), 2, event);
        return message;
    }

    /** A bot's text message, with its meta (e.g. "hand_off": true offers the visitor an operator's department). */
    public MessageEndpoints.Message sendBotText(String conversationId, String botName, String text, Map<String, Object> meta) {
        return sendWidget(conversationId, botName, "text", text, meta);
    }

    /**
     * A bot's widget message of a type (e.g. "star-rating"), with its question and the meta its row reads. The
     * visitor's answer comes back as a message of the conversation.
     */
    public MessageEndpoints.Message sendWidget(String conversationId, String botName, String type, String text, Map<String, Object> meta) {
        MessageEndpoints.Message message = server.messages.addOperatorMessage(conversationId, botName, text, type);
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("message_type", type);
        event.put("chid", server.messages.conversation(conversationId).chatId);
        event.put("mtype", 12);
        event.put("msgid", message.id);
        event.put("msg", text);
        event.put("sender", message.senderId);
        event.put("dname", botName);
        event.put("isbot", true);
        event.put("meta", meta);
        event.put("time", message.time);
        push(server.messages.conversation(conversationId), 2, event);
        return message;
    }

    /** The operator asks the visitor for the app's logs: a message of type "applogs". */
    public MessageEndpoints.Message requestLogs(String conversationId, String operatorName) {
        MessageEndpoints.Message message = server.messages.addOperatorMessage(conversationId, operatorName,
                "Please send us the app's logs", "applogs");
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("chid", server.messages.conversation(conversationId).chatId);
        event.put("mtype", 12);
        event.put("msgid", message.id);
        event.put("msg", message.text);
        event.put("message_type", message.messageType);
        event.put("sender", message.senderId);
        event.put("dname", operatorName);
        event.put("time", message.time);
        push(server.messages.conversation(conversationId), 2, event);
        return message;
    }

    /** The operator starts (true) or stops typing in the chat. */
    public boolean type(String conversationId, String operatorName, boolean typing) {
        MessageEndpoints.Conversation conversation = server.messages.conversation(conversationId);
        if (conversation == null) return false;
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("chid", conversation.chatId);
        event.put("sender", "operator-" + operatorName);
        event.put("dname", operatorName);
        event.put("typing", typing);
        return push(conversation, 12, event);
    }

    /** The chat waits in the queue at this position (1 is next), about 30 s a place. */
    public boolean moveQueuePosition(String conversationId, int position) {
        MessageEndpoints.Conversation conversation = server.messages.conversation(conversationId);
        if (conversation == null) return false;
        Map<String, Object> queue = chat(conversation, WAITING, "chat_queue");
        queue.put("queue_type", "chat");
        queue.put("current_position", position);
        queue.put("average_response_time", position * 30_000L);
        return push(conversation, 104, queue);
    }

    /** The operator ends the chat. */
    public boolean end(String conversationId) {
        MessageEndpoints.Conversation conversation = server.messages.conversation(conversationId);
        if (conversation == null) return false;
        conversation.status = "ended";
        Map<String, Object> end = event(conversation, null, "The chat has ended");
        end.put("chat_status", Map.of("state", ENDED));
        return push(conversation, 105, end);
    }

    /** A new or queued chat as the SDK stores it: its ids, the visitor's question and its state. */
    private static Map<String, Object> chat(MessageEndpoints.Conversation conversation, int state, String module) {
        Map<String, Object> chat = new LinkedHashMap<>();
        chat.put("chid", conversation.chatId);
        chat.put("conversation_id", conversation.id);
        chat.put("wms_chat_id", "wms_" + conversation.chatId);
        if (conversation.ackKey != null) chat.put("ack_key", conversation.ackKey);
        chat.put("visit_id", "visit_" + conversation.visitorId);
        chat.put("question", conversation.question);
        if (conversation.departmentId != null) chat.put("department_id", conversation.departmentId);
        chat.put("intime", System.currentTimeMillis());
        chat.put("chat_status", Map.of("state", state));
        chat.put("module", module);
        return chat;
    }

    /** An info message of the chat (mtype 20), from the operator or, without one, from the server. */
    private synchronized Map<String, Object> event(MessageEndpoints.Conversation conversation, String operatorName, String text) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("chid", conversation.chatId);
        event.put("mtype", 20);
        event.put("msgid", "info" + nextEvent++);
        event.put("msg", text);
        if (operatorName != null) {
            event.put("sender", "operator-" + operatorName);
            event.put("dname", operatorName);
        }
        event.put("time", System.currentTimeMillis());
        return event;
    }

    private boolean push(MessageEndpoints.Conversation conversation, int mtype, Object msg) {
        return server.realtime.push(AppEndpoints.anonId(conversation.visitorId), mtype, msg);
    }

    private StubServer.Response sendMessage(StubServer.Request request) {
        AppEndpoints.App app = server.app.app(request.header("x-appkey"));
        if (app == null || !app.screenName.equals(request.param(0))) return StubServer.Response.error(401, 1001, "unknown app or portal");
        String text = request.query.get("msg");
        if (text == null || text.isEmpty()) return StubServer.Response.error(400, 1003, "msg is required");
        JsonObject form = server.chats.visitorForms.get(app.screenName);
        JsonArray questions = form == null ? null : form.getAsJsonArray("msglist");
        List<String> answers = server.chats.formAnswers.get(String.valueOf(request.header("x-visitor-id")));
        JsonObject reply = new JsonObject();
        reply.addProperty("objString", "context_completed");
        if (questions != null && answers != null && answers.size() < questions.size()) {
            answers.add(text);
            if (answers.size() < questions.size()) {
                JsonObject question = questions.get(answers.size()).getAsJsonObject().deepCopy();
                if (form.has("dname")) question.add("dname", form.get("dname"));
                question.addProperty("mtime", System.currentTimeMillis());
                reply.add("objString", question);
            }
        } else if (server.messages.addVisitorMessage(app.screenName, request.header("x-visitor-id"), text) == null) {
            return StubServer.Response.error(404, 1002, "no conversation to send to");
        }
        JsonArray body = new JsonArray();
        body.add(reply);
        return StubServer.Response.ok(body);
    }
}
