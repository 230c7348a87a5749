package stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The real-time endpoint (/pconnect) that the stand-in of the real-time client library (stubs/pexclient) connects
 * to: it sends each visitor's events (login reply, new messages, typing, chat end, ...) as they happen.
 *
 * GET /pconnect (x-appkey header; query anonid, deviceid, portalkey, package, appversion, heartbeat, and sid + xa
 * to resume) answers with a stream of one JSON event a line, {"mtype": ..., "msg": ...}, and an empty line each
 * heartbeat. A new session starts with the login reply (mtype 0); a resumed one with mtype -3.
 * POST /pconnect/send?sid&xa takes a packet {"type": ..., "msg": ...}; POST /pconnect/close?sid&xa ends the session.
 * The operator's side: {@link #push}, {@link #packets}, {@link #isConnected}, {@link #session}.
 */
public final class Realtime {

    /** A visitor's real-time session. */
    public static final class Session {
        public final String appKey;
        public final String anonId;
        public final String deviceId;
        public final String portalKey;
        public final String packageName;
        public final String appVersion;
        public final long zuid;
        public final String sid = UUID.randomUUID().toString();
        public final String xa = UUID.randomUUID().toString();
        final List<JsonObject> packets = new ArrayList<>();
        volatile BlockingQueue<String> stream;

        Session(String appKey, Map<String, String> query, long zuid) {
            this.appKey = appKey;
            this.anonId = query.get("anonid");
            this.deviceId = query.get("deviceid");
            this.portalKey = query.get("portalkey");
            this.packageName = query.get("package");
            this.appVersion = query.get("appversion");
            this.zuid = zuid;
        }
    }

    /** Put on a stream's queue to end it. */
    private static final String END = new String("end");

    private final StubServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Long> zuids = new ConcurrentHashMap<>();
    private final AtomicLong nextZuid = new AtomicLong(1000);

    Realtime(StubServer server) {
        this.server = server;
        server.route("GET", "/pconnect", this::connect);
        server.route("POST", "/pconnect/send", this::receive);
        server.route("POST", "/pconnect/close", this::close);
    }

    /** Sends an event to the visitor's open stream; false when the visitor has none. */
    public boolean push(String anonId, int mtype, Object msg) {
        Session session = session(anonId);
        BlockingQueue<String> stream = session == null ? null : session.stream;
        return stream != null && stream.offer(event(mtype, msg));
    }

    /** The packets the visitor sent in its current session, in order. */
    public List<JsonObject> packets(String anonId) {
        Session session = session(anonId);
        if (session == null) return new ArrayList<>();
        synchronized (session.packets) {
            return new ArrayList<>(session.packets);
        }
    }

    /** Whether the visitor has a session with an open stream. */
    public boolean isConnected(String anonId) {
        Session session = session(anonId);
        return session != null && session.stream != null;
    }

    /** The visitor's current session, or null. */
    public Session session(String anonId) {
        for (Session session : sessions.values()) {
            if (session.anonId.equals(anonId)) return session;
        }
        return null;
    }

    private StubServer.Response connect(StubServer.Request request) throws IOException {
        AppEndpoints.App app = server.app.app(request.header("x-appkey"));
        if (app == null) return StubServer.Response.error(401, 401, "unknown app key");
        String anonId = request.query.get("anonid");
        if (anonId == null || anonId.isEmpty()) return StubServer.Response.error(400, 400, "anonid missing");
        Session session = sessions.get(request.query.getOrDefault("sid", ""));
        boolean resumed = session != null && session.xa.equals(request.query.get("xa")) && session.appKey.equals(app.appKey)
                && session.anonId.equals(anonId);
        if (!resumed) {
            Session old = session(anonId);
            if (old != null) end(old);
            long zuid = zuids.computeIfAbsent(app.appKey + "/" + anonId, k -> nextZuid.incrementAndGet());
            session = new Session(app.appKey, request.query, zuid);
            sessions.put(session.sid, session);
        }
        BlockingQueue<String> stream = new LinkedBlockingQueue<>();
        BlockingQueue<String> previous = session.stream;
        session.stream = stream;
        if (previous != null) previous.offer(END);
        JsonObject msg = new JsonObject();
        msg.addProperty("sid", session.sid);
        if (resumed) {
            stream.offer(event(-3, msg));
        } else {
            msg.addProperty("xa", session.xa);
            msg.addProperty("t", String.valueOf(System.currentTimeMillis()));
            msg.addProperty("zuid", session.zuid);
            msg.addProperty("screenname", app.screenName);
            msg.addProperty("accesskey", app.accessKey);
            stream.offer(event(0, msg));
        }
        long heartbeat = Long.parseLong(request.query.getOrDefault("heartbeat", "60"));
        stream(request.exchange, session, stream, heartbeat);
        return null;
    }

    /** Writes the stream's events until it ends or the visitor is gone; an empty line each heartbeat. */
    private void stream(HttpExchange exchange, Session session, BlockingQueue<String> stream, long heartbeat) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (String line; (line = stream.poll(heartbeat, TimeUnit.SECONDS)) != END; ) {
                out.write(((line == null ? "" : line) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the visitor is gone
        } finally {
            if (session.stream == stream) session.stream = null;
        }
    }

    private StubServer.Response receive(StubServer.Request request) {
        Session session = find(request);
        if (session == null) return StubServer.Response.error(401, 401, "no such session");
        synchronized (session.packets) {
            session.packets.add(request.json());
        }
        return StubServer.Response.ok(new JsonObject());
    }

    private StubServer.Response close(StubServer.Request request) {
        Session session = find(request);
        if (session == null) return StubServer.Response.error(401, 401, "no such session");
        end(session);
        return StubServer.Response.empty(204);
    }

    private Session find(StubServer.Request request) {
        Session session = sessions.get(request.query.getOrDefault("sid", ""));
        return session != null && session.xa.equals(request.query.get("xa")) ? session : null;
    }

    private void end(Session session) {
        sessions.remove(session.sid);
        BlockingQueue<String> stream = session.stream;
        if (stream != null) stream.offer(END);
    }

    private static String event(int mtype, Object msg) {
        JsonObject event = new JsonObject();
        event.addProperty("mtype", mtype);
        event.add("msg", StubServer.GSON.toJsonTree(msg));
        return event.toString();
    }
}
