package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the server's conversations area: conversations are started, joined and left as a message; their
 * messages are listed by page, sent (with files, multipart) and marked read; debug logs are taken. All state is in
 * memory. The operator's side (add a conversation or an operator message, look at what arrived) is the public Java
 * methods. Every call names the app's portal ("screen name") in its path and must come from that app (x-appkey).
 */
public final class MessageEndpoints {

    /** A message as the server keeps and lists it; a file sent with it is kept in fileData. */
    public static final class Message {
        public final String id;
        public final String clientMessageId;
        public final String messageType;
        public final String text;
        public final String senderType;
        public final String senderId;
        public final String senderName;
        public final long time;
        public JsonObject attachment;
        public byte[] fileData;
        public boolean read;

        Message(String id, String clientMessageId, String messageType, String text, String senderType, String senderId,
                String senderName, long time) {
            this.id = id;
            this.clientMessageId = clientMessageId;
            this.messageType = messageType;
            this.text = text;
            this.senderType = senderType;
            this.senderId = senderId;
            this.senderName = senderName;
            this.time = time;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("client_message_id", clientMessageId);
            json.addProperty("message_type", messageType);
            json.addProperty("message", text);
            json.addProperty("sender_type", senderType);
            json.addProperty("sender_id", senderId);
            json.addProperty("sender_name", senderName);
            json.addProperty("time", time);
            json.addProperty("read", read);
            if (attachment != null) json.add("attachment", attachment);
            return json;
        }
    }

    /** A conversation of a visitor: its ids, how it began, who joined it, and its messages in time order. */
    public static final class Conversation {
        public final String id;
        public final String chatId;
        public final String screenName;
        public final String visitorId;
        public final String question;
        /** "open" when started, "missed" when only a message was left, "ended" when the operator ended it. */
        public volatile String status;
        /** The key the visitor's device started the chat under ("acknowledgement_key"), or null. */
        public String ackKey;
        /** The department the visitor asked for ("department_id"), or null. */
        public volatile String departmentId;
        public final List<String> joinedChatIds = new ArrayList<>();
        /** The visitor's answers to its portal's form, given before the conversation started. */
        public final List<String> formAnswers = new ArrayList<>();
        public final List<Message> messages = new ArrayList<>();

        Conversation(String id, String chatId, String screenName, String visitorId, String question, String status) {
            this.id = id;
            this.chatId = chatId;
            this.screenName = screenName;
            this.visitorId = visitorId;
            this.question = question;
            this.status = status;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("chat_id", chatId);
            json.addProperty("question", question);
            json.addProperty("status", status);
            return json;
        }
    }

    private final StubServer server;
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    /** Each debug log taken: its form fields (subject, logonly, log, nocache). */
    public final List<Map<String, String>> debugLogs = new ArrayList<>();
    private int nextId = 1;
    /** While set, a visitor's message with a file waits for it before it is taken (a test holds an upload running). */
    public volatile CountDownLatch uploadHold;
    private long lastTime;

    MessageEndpoints(StubServer server) {
        this.server = server;
        String base = "/visitor/v2/([^/]+)";
        server.route("POST", base + "/conversations", r -> start(r, "open"));
        server.route("PUT", base + "/conversations/leavemessage", r -> start(r, "missed"));
        server.route("POST", base + "/conversations/([^/]+)/join", this::join);
        server.route("GET", base + "/conversations/([^/]+)/messages", this::list);
        server.route("POST", base + "/conversations/([^/]+)/messages", r -> {
            CountDownLatch hold = uploadHold;
            if (hold != null && Part.parse(r).containsKey("file")) awaitQuietly(hold);
            return send(r);
        });
        server.route("PUT", base + "/conversations/([^/]+)/messages/([^/]+)/read", this::read);
        server.route("GET", base + "/messages", this::listSince);
        server.route("POST", base + "/debuglogs", this::debugLog);
        server.route("GET", base + "/conversations/([^/]+)/download", this::download);
    }

    // ---- operator side

    /** Starts a conversation for the visitor as if the visitor had asked the question; returns it. */
    public synchronized Conversation addConversation(String screenName, String visitorId, String question) {
        Conversation conversation = new Conversation("conv" + nextId++, "chat" + nextId++, screenName, visitorId, question, "open");
        conversations.put(conversation.id, conversation);
        if (question != null) addMessage(conversation, null, question, "visitor", visitorId, null);
        return conversation;
    }

    /** Adds the operator's text message to the conversation (found by its id or chat id); returns it. */
    public synchronized Message addOperatorMessage(String conversationId, String operatorName, String text) {
        return addMessage(conversation(conversationId), null, text, "operator", "operator-" + operatorName, operatorName);
    }

    /** Adds the operator's message of a type (e.g. "applogs", asking for the app's logs); returns it. */
    public synchronized Message addOperatorMessage(String conversationId, String operatorName, String text, String messageType) {
        Message message = addOperatorMessage(conversationId, operatorName, text);
        Conversation conversation = conversation(conversationId);
        Message typed = new Message(message.id, null, messageType, text, "operator", message.senderId, operatorName, message.time);
        conversation.messages.set(conversation.messages.indexOf(message), typed);
        return typed;
    }

    /** Adds the visitor's text to the visitor's latest conversation of the portal that has not ended; null when there is none. */
    public synchronized Message addVisitorMessage(String screenName, String visitorId, String text) {
        Conversation latest = null;
        for (Conversation conversation : conversations.values()) {
            if (conversation.screenName.equals(screenName) && conversation.visitorId != null
                    && conversation.visitorId.equals(visitorId) && !"ended".equals(conversation.status)) latest = conversation;
        }
        return latest == null ? null : addMessage(latest, null, text, "visitor", visitorId, null);
    }

    /**
     * Adds the operator's file message to the conversation (found by its id or chat id); returns it. Its type follows
     * the file's name: an image, a video, an audio or any other file.
     */
    public synchronized Message addOperatorFile(String conversationId, String operatorName, String fileName, byte[] data) {
        String name = fileName.toLowerCase(java.util.Locale.ROOT);
        String type = name.matches(".*\\.(png|jpe?g|gif)") ? "image" : name.matches(".*\\.(mp4|3gp)") ? "video"
                : name.matches(".*\\.(mp3|m4a|aac)") ? "audio" : "file";
        Message message = addOperatorMessage(conversationId, operatorName, null, type);
        message.fileData = data;
        message.attachment = new JsonObject();
        message.attachment.addProperty("name", fileName);
        message.attachment.addProperty("size", data.length);
        message.attachment.addProperty("url", "/files/" + message.id);
        return message;
    }

    /** The conversation with this id, chat id or key, or null. */
    public synchronized Conversation conversation(String idOrChatId) {
        for (Conversation conversation : conversations.values()) {
            if (conversation.id.equals(idOrChatId) || conversation.chatId.equals(idOrChatId)) return conversation;
        }
        // The chat screen names a chat started on the device by its key (the file rows' downloads).
        for (Conversation conversation : conversations.values()) {
            if (idOrChatId.equals(conversation.ackKey)) return conversation;
        }
        return null;
    }

    public synchronized List<Conversation> conversations() {
        return new ArrayList<>(conversations.values());
    }

    private Message addMessage(Conversation conversation, String clientMessageId, String text, String senderType,
                               String senderId, String senderName) {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1); // distinct times keep pages in order
        Message message = new Message("msg_" + nextId++, clientMessageId, "text", text, senderType, senderId, senderName, lastTime);
        conversation.messages.add(message);
        return message;
    }

    // ---- endpoints

    /** The app the request comes from must own the portal in its path. */
    private boolean allowed(StubServer.Request request) {
        AppEndpoints.App app = server.app.app(request.header("x-appkey"));
        return app != null && app.screenName.equals(request.param(0));
    }

    private static StubServer.Response envelope(StubServer.Request request, String object, JsonElement data, boolean more) {
        JsonObject body = new JsonObject();
        body.addProperty("url", request.exchange.getRequestURI().getPath());
        body.addProperty("object", object);
        if (data != null) body.add("data", data);
        body.addProperty("more_data_available", more);
        return StubServer.Response.ok(body);
    }

    private static StubServer.Response denied() {
        return StubServer.Response.error(401, 1001, "unknown app or portal");
    }

    private static StubServer.Response notFound() {
        return StubServer.Response.error(404, 1002, "no such conversation");
    }

    private synchronized StubServer.Response start(StubServer.Request request, String status) {
        if (!allowed(request)) return denied();
        JsonObject body = request.json();
        String question = body.has("question") ? body.get("question").getAsString()
                : body.has("message") ? body.get("message").getAsString() : null;
        if (question == null || question.trim().isEmpty()) return StubServer.Response.error(400, 1003, "question is required");
        String chatId = body.has("chat_id") ? body.get("chat_id").getAsString() : "chat" + nextId++;
        Conversation conversation = new Conversation("conv" + nextId++, chatId, request.param(0), request.header("x-visitor-id"),
                question, status);
        if (body.has("acknowledgement_key")) conversation.ackKey = body.get("acknowledgement_key").getAsString();
        if (body.has("department_id")) conversation.departmentId = body.get("department_id").getAsString();
        List<String> answers = conversation.visitorId == null ? null : server.chats.formAnswers.remove(conversation.visitorId);
        if (answers != null) conversation.formAnswers.addAll(answers);
        conversations.put(conversation.id, conversation);
        addMessage(conversation, body.has("client_message_id") ? body.get("client_message_id").getAsString() : null, question,
                "visitor", conversation.visitorId, null);
        return envelope(request, "conversation", conversation.toJson(), false);
    }

    private synchronized StubServer.Response join(StubServer.Request request) {
        if (!allowed(request)) return denied();
        Conversation conversation = conversation(request.param(1));
        if (conversation == null) return notFound();
        JsonObject body = request.json();
        conversation.joinedChatIds.add(body.has("chat_id") ? body.get("chat_id").getAsString() : conversation.chatId);
        return envelope(request, "conversation", null, false);
    }

    /**
     * A page of messages, oldest first: those after from_time and before to_time; of these the first "limit", or the
     * last "limit" when reading from the bottom (from=bottom) or back from to_time. More are left when the page is full.
     */
    private synchronized StubServer.Response list(StubServer.Request request) {
        if (!allowed(request)) return denied();
        Conversation conversation = conversation(request.param(1));
        if (conversation == null) return notFound();
        long from = parse(request.query.get("from_time"), Long.MIN_VALUE);
        long to = parse(request.query.get("to_time"), Long.MAX_VALUE);
        int limit = (int) parse(request.query.get("limit"), 99);
        List<Message> found = new ArrayList<>();
        for (Message message : conversation.messages) {
            if (message.time > from && message.time < to) found.add(message);
        }
        boolean fromEnd = "bottom".equals(request.query.get("from")) || request.query.containsKey("to_time");
        List<Message> page = found.size() <= limit ? found
                : fromEnd ? found.subList(found.size() - limit, found.size()) : found.subList(0, limit);
        return envelope(request, "message", toJson(page), found.size() > limit);
    }

    /** Every message of the visitor's conversations after the time given as zldt. */
    private synchronized StubServer.Response listSince(StubServer.Request request) {
        if (!allowed(request)) return denied();
        long since = parse(request.query.get("zldt"), Long.MIN_VALUE);
        List<Message> found = new ArrayList<>();
        for (Conversation conversation : conversations.values()) {
            if (conversation.visitorId == null || !conversation.visitorId.equals(request.header("x-visitor-id"))) continue;
            for (Message message : conversation.messages) if (message.time > since) found.add(message);
        }
        found.sort((a, b) -> Long.compare(a.time, b.time));
        return envelope(request, "message", toJson(found), false);
    }

    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Takes a visitor's message (multipart: client_message_id, message, and a file part "file" when one is sent). */
    private synchronized StubServer.Response send(StubServer.Request request) {
        if (!allowed(request)) return denied();
        Conversation conversation = conversation(request.param(1));
        if (conversation == null) return notFound();
        if ("ended".equals(conversation.status)) return StubServer.Response.error(409, 1005, "the conversation has ended");
        Map<String, Part> parts = Part.parse(request);
        Part file = parts.get("file");
        String text = parts.containsKey("message") ? parts.get("message").text() : null;
        if (file == null && (text == null || text.isEmpty())) return StubServer.Response.error(400, 1003, "message is required");
        Message message = addMessage(conversation, parts.containsKey("client_message_id") ? parts.get("client_message_id").text() : null,
                text, "visitor", request.header("x-visitor-id"), null);
        if (file != null) {
            message.fileData = file.data;
            message.attachment = new JsonObject();
            message.attachment.addProperty("name", file.fileName);
            message.attachment.addProperty("size", file.data.length);
            message.attachment.addProperty("url", "/files/" + message.id);
        }
        return envelope(request, "message", null, false);
    }

    private synchronized StubServer.Response read(StubServer.Request request) {
        if (!allowed(request)) return denied();
        Conversation conversation = conversation(request.param(1));
        if (conversation == null) return notFound();
        for (Message message : conversation.messages) {
            if (message.id.equals(request.param(2)) || request.param(2).equals(message.clientMessageId)) {
                message.read = true;
                return envelope(request, "message", null, false);
            }
        }
        return StubServer.Response.error(404, 1004, "no such message");
    }

    /**
     * The file of a message of the conversation (by its id or chat id), named by its address ("url"); the first path
     * part, which the chat rows fill with the portal, the portal id or the visitor id, is not checked.
     */
    private synchronized StubServer.Response download(StubServer.Request request) {
        Conversation conversation = conversation(request.param(1));
        if (conversation == null) return notFound();
        for (Message message : conversation.messages) {
            if (message.fileData != null && message.attachment.get("url").getAsString().equals(request.query.get("url"))) {
                return new StubServer.Response(200, message.fileData, "application/octet-stream");
            }
        }
        return StubServer.Response.error(404, 1005, "no such file");
    }

    private synchronized StubServer.Response debugLog(StubServer.Request request) {
        if (!allowed(request)) return denied();
        Map<String, String> log = new LinkedHashMap<>();
        Part.parse(request).forEach((name, part) -> log.put(name, part.text()));
        debugLogs.add(log);
        return envelope(request, "log", null, false);
    }

    private static JsonElement toJson(List<Message> messages) {
        com.google.gson.JsonArray array = new com.google.gson.JsonArray();
        for (Message message : messages) array.add(message.toJson());
        return array;
    }

    private static long parse(String value, long otherwise) {
        try {
            return value == null ? otherwise : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        String fileName;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }

        static Map<String, Part> parse(StubServer.Request request) {
            Map<String, Part> parts = new LinkedHashMap<>();
            String type = request.header("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0) return parts;
            String boundary = "--" + type.substring(at + 9).replace("\"", "");
            // ISO-8859-1 keeps one char per byte, so file bytes survive the split.
            String body = new String(request.body, StandardCharsets.ISO_8859_1);
            for (String chunk : body.split(java.util.regex.Pattern.quote(boundary))) {
                int split = chunk.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String headers = chunk.substring(0, split);
                String content = chunk.substring(split + 4, Math.max(split + 4, chunk.length() - 2)); // ends with \r\n
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!name.find()) continue;
                Part part = new Part();
                java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (file.find()) part.fileName = file.group(1);
                part.data = content.getBytes(StandardCharsets.ISO_8859_1);
                parts.put(name.group(1), part);
            }
            return parts;
        }
    }
}
