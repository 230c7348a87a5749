package stub;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stub.StubServer.Response;

/** The app itself: its settings for a key pair, visitor registration, push registration and logout. */
public final class AppEndpoints {

    /** An app the server knows: its keys, the portal ("screen name") its paths use, and its switches. */
    public static final class App {
        public final String appKey;
        public final String accessKey;
        public final String screenName;
        public volatile boolean enabled = true;
        public volatile boolean pushAllowed = true;
        public volatile boolean queueEnabled = false;
        /** The chat screen's switches: consent before a chat (with the privacy policy it links), read receipts. */
        public volatile boolean consentRequired = false;
        public volatile String privacyUrl;
        /** How a chat starts ("initiation_type"): 1 asks the visitor's consent when the chat starts. */
        public volatile int initiationType = 0;
        public volatile boolean readReceipts = true;
        /** Whether the chat screen checks the operators' presence when it opens. */
        public volatile boolean tracking = true;
        /** Whether the visitor may send files (picked, or photos from the camera). */
        public volatile boolean fileShare = true;
        /** Whether the help screens list the article categories first, rather than all articles at once. */
        public volatile boolean articleCategoryMode = true;

        App(String appKey, String accessKey, String screenName) {
            this.appKey = appKey;
            this.accessKey = accessKey;
            this.screenName = screenName;
        }
    }

    /** A visitor of an app: the host app's user id once registered, its push token, whether its last session ended by logout. */
    public static final class Visitor {
        public final String id;
        public volatile String userId;
        public volatile String pushToken;
        public volatile Map<String, String> pushParams;
        public volatile boolean loggedOut;

        Visitor(String id) {
            this.id = id;
        }
    }

    private final StubServer server;
    private final Map<String, App> apps = new ConcurrentHashMap<>();
    private final Map<String, Visitor> visitors = new ConcurrentHashMap<>();
    private final AtomicInteger nextVisitor = new AtomicInteger(1);

    AppEndpoints(StubServer server) {
        this.server = server;
        server.route("GET", "/visitor/v2/appsettings", this::settings);
        server.route("POST", "/visitor/v2/([^/]+)/visitors/register", this::register);
        server.route("POST", "/visitor/v2/([^/]+)/visitors/unregister", this::unregister);
        server.route("POST", "/visitor/v2/([^/]+)/visitors/([^/]+)/push", r -> push(r, true));
        server.route("DELETE", "/visitor/v2/([^/]+)/visitors/([^/]+)/push", r -> push(r, false));
        server.route("POST", "/visitor/v2/([^/]+)/visitors/([^/]+)/logout", this::logout);
    }

    /** Registers an app under its key pair; its paths use the given screen name. */
    public App addApp(String appKey, String accessKey, String screenName) {
        App app = new App(appKey, accessKey, screenName);
        apps.put(appKey, app);
        return app;
    }

    /** The app with this app key, or null. */
    public App app(String appKey) {
        return appKey == null ? null : apps.get(appKey);
    }

    /** The id the visitor's real-time session goes by (the settings' "annon_id"). */
    public static String anonId(String visitorId) {
        return "anon_" + visitorId;
    }

    /** The visitor with this id, or null. */
    public Visitor visitor(String id) {
        return id == null ? null : visitors.get(id);
    }

    private Visitor newVisitor() {
        Visitor visitor = new Visitor("v" + nextVisitor.getAndIncrement());
        visitors.put(visitor.id, visitor);
        return visitor;
    }

    /** The app the request's keys name, or null when they name none. */
    private App caller(StubServer.Request request) {
        App app = app(request.header("x-appkey"));
        return app != null && app.accessKey.equals(request.header("x-accesskey")) ? app : null;
    }

    private Response settings(StubServer.Request request) {
        App app = caller(request);
        if (app == null) return Response.error(401, 1001, "invalid app key or access key");
        Visitor visitor = visitor(request.header("x-visitor-id"));
        if (visitor == null) visitor = newVisitor();
        JsonObject channel = new JsonObject();
        channel.addProperty("enabled", app.enabled);
        channel.addProperty("queue_enabled", app.queueEnabled);
        channel.addProperty("article_category_mode", app.articleCategoryMode);
        channel.add("departments", server.departments.toJson());
        channel.addProperty("consent_required", app.consentRequired);
        if (app.privacyUrl != null) channel.addProperty("privacy_url", app.privacyUrl);
        channel.addProperty("initiation_type", app.initiationType);
        channel.addProperty("read_receipts", app.readReceipts);
        channel.addProperty("tracking", app.tracking);
        channel.addProperty("file_share", app.fileShare);
        JsonObject data = new JsonObject();
        data.addProperty("screen_name", app.screenName);
        data.addProperty("portal_name", app.screenName);
        data.addProperty("portal_id", Integer.toString(Math.abs(app.screenName.hashCode())));
        data.addProperty("portal_key", "pk_" + app.screenName);
        data.addProperty("app_id", "app_" + app.appKey);
        data.addProperty("wms_server_url", server.host());
        data.addProperty("annon_id", anonId(visitor.id));
        data.addProperty("visitor_id", visitor.id);
        data.addProperty("push_allowed", app.pushAllowed);
        data.addProperty("article_css_url", server.baseUrl() + "/visitor/v2/" + app.screenName + "/articles/style.css");
        data.add("android_channel", channel);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return Response.ok(body);
    }

    private Response register(StubServer.Request request) {
        Visitor visitor = visitor(request.header("x-visitor-id"));
        if (visitor == null) return Response.error(404, 1002, "unknown visitor");
        String userId = request.json().get("user_id").getAsString();
        // A user registered before keeps the visitor it had, so its chats follow it to this device.
        Visitor known = visitors.values().stream().filter(v -> userId.equals(v.userId)).findFirst().orElse(null);
        if (known == null) {
            visitor.userId = userId;
            known = visitor;
        }
        return visitorReply(known);
    }

    private Response unregister(StubServer.Request request) {
        Visitor visitor = visitor(request.header("x-visitor-id"));
        if (visitor == null) return Response.error(404, 1002, "unknown visitor");
        visitor.userId = null;
        return visitorReply(visitor);
    }

    private static Response visitorReply(Visitor visitor) {
        JsonObject data = new JsonObject();
        data.addProperty("visitor_id", visitor.id);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return Response.ok(body);
    }

    private Response push(StubServer.Request request, boolean register) {
        Visitor visitor = visitor(request.param(1));
        if (visitor == null) return Response.error(404, 1002, "unknown visitor");
        if (register) {
            visitor.pushParams = StubServer.parseForm(request.text());
            visitor.pushToken = visitor.pushParams.get("registration_id");
        } else {
            visitor.pushToken = null;
            visitor.pushParams = null;
        }
        return Response.empty(204);
    }

    private Response logout(StubServer.Request request) {
        Visitor visitor = visitor(request.param(1));
        if (visitor == null) return Response.error(404, 1002, "unknown visitor");
        visitor.loggedOut = true;
        return Response.empty(204);
    }
}
