package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.StubServer.Response;

/**
 * The chat screen's calls on a conversation (found by its id, its chat id or the key the visitor's device started it
 * under): end it, rate it and give feedback, mail its transcript, move it to another department, reopen it with a new
 * question, the visitor's typing preview, and the conversation itself; and the app's visitor form (pre-chat form),
 * whose answers sendmessage.ls takes (Operator). All state is in memory, kept in the public fields for a run or a
 * test to look at.
 */
public final class ChatEndpoints {

    /** A transcript mailed: the conversation, the addresses it went to and the transcript's lines. */
    public static final class Mail {
        public final String conversationId;
        public final List<String> addresses;
        public final List<String> transcript;

        Mail(String conversationId, List<String> addresses, List<String> transcript) {
            this.conversationId = conversationId;
            this.addresses = addresses;
            this.transcript = transcript;
        }
    }

    /** A rating of an ended conversation: 3 good, 2 okay, 1 bad (0 none), and the visitor's feedback. */
    public static final class Rating {
        public final int rating;
        public final String feedback;

        Rating(int rating, String feedback) {
            this.rating = rating;
            this.feedback = feedback;
        }
    }

    private final StubServer server;
    public final List<Mail> mails = new CopyOnWriteArrayList<>();
    public final Map<String, Rating> ratings = new ConcurrentHashMap<>();
    /** The department each moved conversation went to. */
    public final Map<String, String> transfers = new ConcurrentHashMap<>();
    /** What the visitor was typing last, by conversation. */
    public final Map<String, String> typing = new ConcurrentHashMap<>();
    /**
     * The visitor form of each portal (the "form" of fetchvisitorconfigurations.ls); none gives an empty form. Its
     * "msglist" holds its questions in order: the fetched form's reader takes a question's field from
     * {"input": {"field": {"key"}}}, a sendmessage.ls reply's reader from {"meta": {"field_name"} or {"campaign"}}, and
     * an entry may carry both; "form_type" "conversation" asks them one by one in the chat.
     */
    public final Map<String, JsonObject> visitorForms = new ConcurrentHashMap<>();
    /** Each visitor's answers to its portal's form so far, by visitor id, until the conversation it starts takes them. */
    public final Map<String, List<String>> formAnswers = new ConcurrentHashMap<>();

    ChatEndpoints(StubServer server) {
        this.server = server;
        String conversation = "/visitor/v2/([^/]+)/conversations/([^/]+)";
        server.route("POST", conversation + "/end", this::end);
        server.route("POST", conversation + "/rating", this::rate);
        server.route("POST", conversation + "/mail", this::mail);
        server.route("POST", conversation + "/transfer", this::transfer);
        server.route("POST", conversation + "/reopen", this::reopen);
        server.route("POST", conversation + "/typing", this::typing);
        server.route("GET", conversation, this::get);
        server.route("GET", "/([^/]+)/fetchvisitorconfigurations.ls", this::visitorConfig);
    }

    /** The conversation of the portal with this id, chat id or device key; null when there is none. */
    public MessageEndpoints.Conversation find(String screenName, String key) {
        for (MessageEndpoints.Conversation conversation : server.messages.conversations()) {
            if (conversation.screenName.equals(screenName) && (conversation.id.equals(key) || conversation.chatId.equals(key)
                    || key.equals(conversation.ackKey))) return conversation;
        }
        return null;
    }

    private boolean allowed(StubServer.Request request) {
        AppEndpoints.App app = server.app.app(request.header("x-appkey"));
        return app != null && app.screenName.equals(request.param(0));
    }

    private static Response denied() {
        return Response.error(401, 1001, "unknown app or portal");
    }

    private static Response notFound() {
        return Response.error(404, 1002, "no such conversation");
    }

    private static Response data(JsonElement data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return Response.ok(body);
    }

    /** Ends the conversation: the operator's side ends it, which reaches the visitor over the real-time connection. */
    private Response end(StubServer.Request request) {
        if (!allowed(request)) return denied();
        MessageEndpoints.Conversation conversation = find(request.param(0), request.param(1));
        if (conversation == null) return notFound();
        if ("ended".equals(conversation.status)) return Response.error(400, 1005, "the conversation has ended");
        server.operator.end(conversation.id);
        return Response.empty(204);
    }

    private Response rate(StubServer.Request request) {
        if (!allowed(request)) return denied();
        MessageEndpoints.Conversation conversation = find(request.param(0), request.param(1));
        if (conversation == null) return notFound();
        if (!"ended".equals(conversation.status)) return Response.error(400, 1006, "only an ended conversation is rated");
        JsonObject body = request.json();
        int rating = body.has("rating") ? Integer.parseInt(body.get("rating").getAsString()) : 0;
        if (rating < 0 || rating > 3) return Response.error(400, 1003, "rating is 0 to 3");
        ratings.put(conversation.id, new Rating(rating, body.has("feedback") ? body.get("feedback").getAsString() : ""));
        return Response.empty(204);
    }

    /** Mails the transcript (its messages, "sender: text" a line) to the addresses ("[a@b.c, ...]"). */
    private Response mail(StubServer.Request request) {
        if (!allowed(request)) return denied();
        MessageEndpoints.Conversation conversation = find(request.param(0), request.param(1));
        if (conversation == null) return notFound();
        String to = request.json().has("to_address") ? request.json().get("to_address").getAsString() : "";
        List<String> addresses = new ArrayList<>();
        for (String address : to.replace("[", "").replace("]", "").split(",")) {
            if (!address.trim().isEmpty()) addresses.add(address.trim());
        }
        if (addresses.isEmpty() || !addresses.stream().allMatch(a -> a.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
            return Response.error(400, 1003, "to_address needs valid addresses");
        }
        List<String> transcript = new ArrayList<>();
        synchronized (server.messages) {
            for (MessageEndpoints.Message message : conversation.messages) {
                transcript.add((message.senderName != null ? message.senderName : message.senderType) + ": " + message.text);
            }
        }
        mails.add(new Mail(conversation.id, addresses, transcript));
        return Response.empty(204);
    }

    /** Moves the conversation to a department where an operator is available. */
    private Response transfer(StubServer.Request request) {
        if (!allowed(request)) return denied();
        MessageEndpoints.Conversation conversation = find(request.param(0), request.param(1));
        if (conversation == null) return notFound();
        String departmentId = request.json().has("department_id") ? request.json().get("department_id").getAsString() : null;
        DepartmentEndpoints.Department department = departmentId == null ? null : server.departments.department(departmentId);
        if (department == null) return Response.error(400, 1003, "no such department");
        if (!department.available) return Response.error(400, 1101, "no operator is online in the department");
        if (departmentId.equals(transfers.get(conversation.id))) return Response.error(400, 1102, "the chat is moving there already");
        transfers.put(conversation.id, departmentId);
        JsonObject moved = new JsonObject();
        moved.addProperty("department_id", departmentId);
        return data(moved);
    }

    /** Opens an ended conversation again with the visitor's new question. */
    private Response reopen(StubServer.Request request) {
        if (!allowed(request)) return denied();
        MessageEndpoints.Conversation conversation = find(request.param(0), request.param(1));
        if (conversation == null) return notFound();
        String message = request.json().has("message") ? request.json().get("message").getAsString() : "";
        if (message.trim().isEmpty()) return Response.error(400, 1003, "message is required");
        conversation.status = "open";
        server.messages.addVisitorMessage(conversation.screenName, conversation.visitorId, message);
        JsonObject reopened = new JsonObject();
        reopened.addProperty("chat_id", conversation.chatId);
        reopened.addProperty("status", Operator.WAITING);
        return data(reopened);
    }

    private Response typing(StubServer.Request request) {
        if (!allowed(request)) return denied();
        MessageEndpoints.Conversation conversation = find(request.param(0), request.param(1));
        if (conversation == null) return notFound();
        JsonObject body = request.json();
        typing.put(conversation.id, body.has("message") ? body.get("message").getAsString() : "");
        return Response.empty(204);
    }

    private Response get(StubServer.Request request) {
        if (!allowed(request)) return denied();
        MessageEndpoints.Conversation conversation = find(request.param(0), request.param(1));
        if (conversation == null) return notFound();
        return data(conversation.toJson());
    }

    /**
     * The portal's visitor form, as [{"objString": {"form": {...}}}]; an empty form when the portal has none. The
     * visitor's form begins again unless the form is under way and clear_context is not asked; a conversation form
     * lists its questions up to the one that waits for the answer.
     */
    private Response visitorConfig(StubServer.Request request) {
        AppEndpoints.App app = server.app.app(request.header("x-appkey"));
        if (app == null || !app.screenName.equals(request.param(0))) return denied();
        JsonObject form = visitorForms.getOrDefault(app.screenName, new JsonObject());
        String visitorId = request.header("x-visitor-id");
        if (form.has("msglist") && visitorId != null) {
            if (request.query.containsKey("clear_context") || !formAnswers.containsKey(visitorId)) {
                formAnswers.put(visitorId, new CopyOnWriteArrayList<>());
            }
            if ("conversation".equals(form.has("form_type") ? form.get("form_type").getAsString() : null)) {
                JsonArray asked = new JsonArray();
                JsonArray questions = form.getAsJsonArray("msglist");
                for (int i = 0; i <= Math.min(formAnswers.get(visitorId).size(), questions.size() - 1); i++) asked.add(questions.get(i));
                form = form.deepCopy();
                form.add("msglist", asked);
            }
        }
        JsonObject objString = new JsonObject();
        objString.add("form", form);
        JsonObject reply = new JsonObject();
        reply.add("objString", objString);
        JsonArray body = new JsonArray();
        body.add(reply);
        return Response.ok(body);
    }
}
