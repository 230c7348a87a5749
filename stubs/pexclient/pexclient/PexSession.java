package pexclient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import json.JsonUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSource;
import pexconfig.PexConnectParams;

/**
 * Stand-in for the real-time client library's session (the library is not to be had): one process-wide connection
 * to the server's real-time endpoint (the stub server's stub.Realtime).
 *
 * Transport: plain HTTP through OkHttp instead of a websocket. The url's "wss://" (or "ws://") becomes "http://".
 * Connecting is a GET of the url whose response stays open and streams one JSON event a line
 * ({"mtype": ..., "msg": ...}; an empty line is a heartbeat); each event reaches the listener as a Hashtable (JSON
 * objects as Hashtable, arrays as ArrayList). The connect parameters, the heartbeat and the session to resume (sid,
 * xa) go as query parameters, the given headers as headers. A packet is a POST of {"type": ..., "msg": ...} to
 * url/send; close is a POST to url/close, which ends the session on the server. hold drops the stream but keeps the
 * session, which resume (or resumeSession) continues.
 */
public final class PexSession {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static PexSession instance;

    private final OkHttpClient client = new OkHttpClient();
    private PexConnectionListener listener;
    private int heartbeatSeconds;
    private String url;
    private PexConnectParams params;
    private Map<String, String> headers;
    /** The session the server gave with its login reply, kept for resume and for packets. */
    private String sid;
    private String xa;
    private Connection connection;
    private boolean held;

    private PexSession() {
    }

    public static synchronized PexSession getInstance() {
        if (instance == null) instance = new PexSession();
        return instance;
    }

    public void setConnectionListener(PexConnectionListener listener) {
        this.listener = listener;
    }

    /** The server sends a heartbeat this often; a stream silent for twice as long counts as lost. */
    public void setHeartbeatInterval(int seconds) {
        heartbeatSeconds = seconds;
    }

    /** Connects; with a sid and xa the server resumes that session if it still has it, else it logs in anew. */
    public synchronized void open(String url, PexConnectParams params, HashMap<String, String> headers, String sid, String xa) {
        this.url = url.replaceFirst("^wss?://", "http://");
        this.params = params;
        this.headers = new HashMap<>(headers);
        connect(sid, xa);
    }

    /** Reconnects to the given session, with the parameters of the last open. */
    public synchronized void resumeSession(String sid, String xa) {
        if (url == null) throw new PexException("session was never opened");
        connect(sid, xa);
    }

    /** Continues the session after hold, or after the stream was lost. */
    public synchronized void resume() {
        if (url == null) throw new PexException("session was never opened");
        if (held || connection == null || connection.ended.get()) connect(sid, xa);
    }

    /** Drops the stream without telling the listener; the session stays on the server and counts as active. */
    public synchronized void hold() {
        held = true;
        if (connection != null) connection.end(false);
    }

    /** Ends the session on the server and the stream; the listener hears onDisconnected. */
    public synchronized void close() {
        held = false;
        if (connection != null) connection.end(true);
        if (sid != null) post("close", new Hashtable<>(), null);
        sid = null;
        xa = null;
    }

    /** Whether a stream is open or being opened, or the session is on hold. */
    public synchronized boolean isActive() {
        return held || (connection != null && !connection.ended.get());
    }

    /** Sends a packet; its listener hears onPacketSent once the server has it, onStatusChanged(FAILED) if not. */
    public void send(PexPacket packet) {
        Hashtable<String, Object> body = new Hashtable<>();
        body.put("type", packet.type.name());
        body.put("msg", packet.msg);
        synchronized (this) {
            if (sid == null || !isActive()) throw new PexException("no open session");
            post("send", body, packet);
        }
    }

    private void connect(String sid, String xa) {
        held = false;
        if (connection != null) connection.end(false);
        HttpUrl.Builder target = HttpUrl.get(url).newBuilder();
        params.toQuery().forEach(target::addQueryParameter);
        if (sid != null) target.addQueryParameter("sid", sid);
        if (xa != null) target.addQueryParameter("xa", xa);
        if (heartbeatSeconds > 0) target.addQueryParameter("heartbeat", String.valueOf(heartbeatSeconds));
        Request.Builder request = new Request.Builder().url(target.build());
        headers.forEach(request::header);
        OkHttpClient streaming = client.newBuilder().readTimeout(2L * heartbeatSeconds, TimeUnit.SECONDS).build();
        connection = new Connection(streaming.newCall(request.build()));
        Thread reader = new Thread(connection, "pex-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void post(String path, Hashtable<String, Object> body, PexPacket packet) {
        HttpUrl target = HttpUrl.get(url + "/" + path).newBuilder().addQueryParameter("sid", sid).addQueryParameter("xa", xa).build();
        Request request = new Request.Builder().url(target).post(RequestBody.create(JsonUtils.toJson(body), JSON)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                if (packet == null || packet.listener == null) return;
                if (response.isSuccessful()) packet.listener.onPacketSent(packet);
                else packet.listener.onStatusChanged(PexStatus.FAILED);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (packet != null && packet.listener != null) packet.listener.onStatusChanged(PexStatus.FAILED);
            }
        });
    }

    private synchronized void loggedIn(Hashtable msg) {
        sid = String.valueOf(msg.get("sid"));
        xa = String.valueOf(msg.get("xa"));
    }

    /** One stream: read on its own thread until it ends. */
    private final class Connection implements Runnable {
        final Call call;
        final AtomicBoolean ended = new AtomicBoolean();

        Connection(Call call) {
            this.call = call;
        }

        @Override
        public void run() {
            listener.onConnecting();
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                if (ended.get()) return;
                listener.onConnected();
                BufferedSource source = response.body().source();
                for (String line; (line = source.readUtf8Line()) != null && !ended.get(); ) {
                    Object event = line.isEmpty() ? null : JsonUtils.parse(line);
                    if (!(event instanceof Hashtable)) continue;
                    Hashtable data = (Hashtable) event;
                    if ("0".equals(String.valueOf(data.get("mtype"))) && data.get("msg") instanceof Hashtable) {
                        loggedIn((Hashtable) data.get("msg"));
                    }
                    listener.onMessage(data);
                }
            } catch (IOException | RuntimeException e) {
                // the stream is lost (or the listener failed on an event): reported below
            }
            end(true);
        }

        /** Ends the stream once; with report, the listener hears onDisconnected. */
        void end(boolean report) {
            if (ended.compareAndSet(false, true)) {
                call.cancel();
                if (report) listener.onDisconnected();
            }
        }
    }
}
