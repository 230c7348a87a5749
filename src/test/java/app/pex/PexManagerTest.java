/*
 * Robolectric tests of PexManager's real-time connection against the stub server's realtime side.
 * setUp registers a fresh app key for each test, built from a random anon id, writes the
 * preferences PexManager reads when it connects, and swaps PexManager's private static
 * eventHandler for a Recorder through reflection. tearDown disconnects, clears the session and
 * restores the previous handler, so no connection or handler carries into the next test. The tests
 * observe PexManager through the recorded event names, its state getters and, by reflection, its
 * reconnectTimer field, polling with a ten-second await.
 */
package app.pex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.prefs.AppPreferences;
import stub.Realtime;
import stub.StubServer;
import support.Stub;

/** The real-time connection as the SDK drives it: PexManager over the stand-in client to the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PexManagerTest {

    /** Notes each event PexManager dispatches. */
    static class Recorder extends PexEventHandler {
        /**
         * A CopyOnWriteArrayList, because events can be added from the connection's threads while
         * the test thread iterates the list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onLoginSuccess() {
            // Each lifecycle override calls super first so the base handler still does its work;
            // the connected flag asserted later is not declared here but inherited from
            // PexEventHandler.
            super.onLoginSuccess();
            events.add("login");
        }

        @Override
        public void onSessionResumed() {
            super.onSessionResumed();
            events.add("resumed");
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
            events.add("disconnected");
        }

        @Override
        public void onTyping(Hashtable msg) {
            // Does not call super and keeps only one string built from chid and typing, for
            // example typing c1 true.
            events.add("typing " + msg.get("chid") + " " + msg.get("typing"));
        }
    }

    private StubServer server;
    private SharedPreferences prefs;
    /**
     * A random id for each test instance keeps the app key and the realtime session of each test
     * apart on the stub server.
     */
    private final String anonId = UUID.randomUUID().toString();
    private final Recorder recorder = new Recorder();
    /**
     * The handler in place before setUp, which tearDown puts back.
     */
    private PexEventHandler original;

    @Before
    public void setUp() throws Exception {
        server = Stub.server();
        String appKey = "key-" + anonId;
        server.app.addApp(appKey, "access-" + anonId, "portal1");
        prefs = AppPreferences.getPreferences();
        // wms_server_url points the connection at the stub's host, and portalkey is the value that
        // the server session reports back as its portal key.
        prefs.edit().putString("salesiq_appkey", appKey).putString("annonid", anonId)
                .putString("wms_server_url", server.host()).putString("portalkey", "pk1").commit();
        original = PexManager.getEventHandler();
        setHandler(recorder);
    }

    @After
    public void tearDown() throws Exception {
        PexManager.disconnect();
        PexManager.clearSession();
        setHandler(original);
    }

    /**
     * eventHandler is a private static field, so it is set by reflection with null as the target
     * object.
     */
    private static void setHandler(PexEventHandler handler) throws Exception {
        Field field = PexManager.class.getDeclaredField("eventHandler");
        field.setAccessible(true);
        field.set(null, handler);
    }

    /**
     * Polls every 20 ms and throws an AssertionError that names what was awaited once 10 seconds
     * pass.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    private void connectAndLogIn() throws InterruptedException {
        PexManager.connect();
        await("login", () -> recorder.events.contains("login"));
    }

    /**
     * Reads a private static field of PexManager and turns reflection errors into an
     * IllegalStateException, so lambdas can call it without handling checked exceptions.
     */
    private static Object field(String name) {
        try {
            Field field = PexManager.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private long disconnects() {
        return recorder.events.stream().filter("disconnected"::equals).count();
    }

    /** Logs in to a server of its own, then stops it: the connection drops and the retries begin. */
    private void loseTheServer() throws Exception {
        // The app is registered on this separate server as well, so the login succeeds before the
        // server is stopped.
        StubServer own = StubServer.start(0);
        own.app.addApp("key-" + anonId, "access-" + anonId, "portal1");
        prefs.edit().putString("wms_server_url", own.host()).commit();
        connectAndLogIn();
        // The timer is captured before the stop, so a different reconnectTimer object afterwards
        // shows that a retry was scheduled.
        Object timer = field("reconnectTimer");
        own.stop();
        await("a retry to be scheduled", () -> field("reconnectTimer") != timer);
    }

    @Test
    public void connectProcessesTheLoginReply() throws Exception {
        connectAndLogIn();

        Realtime.Session session = server.realtime.session(anonId);
        assertEquals("pk1", session.portalKey);
        assertEquals(session.sid, prefs.getString("sid", null));
        assertEquals("portal1", prefs.getString("screenname", null));
        assertEquals(String.valueOf(session.zuid), prefs.getString("wmsid", null));
        assertTrue(Math.abs(Long.parseLong(prefs.getString("stime", null))) < 60_000);
        assertEquals(PexManager.ConnectionState.CONNECTED, PexManager.getState());
        assertTrue(recorder.connected);
    }

    @Test
    public void operatorEventReachesItsHandlerMethod() throws Exception {
        connectAndLogIn();

        // push returns whether the stub delivered the event to this session; the event must then
        // reach Recorder.onTyping with both map values.
        assertTrue(server.realtime.push(anonId, 12, Map.of("chid", "c1", "typing", true)));

        await("typing event", () -> recorder.events.contains("typing c1 true"));
    }

    @Test
    public void disconnectClosesTheConnection() throws Exception {
        connectAndLogIn();

        PexManager.disconnect();

        assertEquals(PexManager.ConnectionState.DISCONNECTED, PexManager.getState());
        assertFalse(recorder.connected);
        await("server to see the session closed", () -> !server.realtime.isConnected(anonId));
        // After disconnect the manager must not report itself on hold, unlike after hold.
        assertFalse(PexManager.isOnHold());
    }

    @Test
    public void holdThenResumeContinuesTheSession() throws Exception {
        connectAndLogIn();
        // The sid from the login is kept to check that resume continues the same server session
        // instead of logging in again.
        String sid = prefs.getString("sid", null);

        PexManager.hold();
        assertTrue(PexManager.isOnHold());
        PexManager.resume();

        await("session resumed", () -> recorder.events.contains("resumed"));
        assertEquals(sid, server.realtime.session(anonId).sid);
        assertEquals(PexManager.ConnectionState.CONNECTED, PexManager.getState());
    }

    @Test
    public void connectOpensAgainAfterAnOpenThatFailed() throws Exception {
        // The first connect runs without an app key, so its open fails; the later connect must
        // still log in instead of being blocked by that attempt.
        prefs.edit().remove("salesiq_appkey").commit();
        PexManager.connect();
        prefs.edit().putString("salesiq_appkey", "key-" + anonId).commit();

        connectAndLogIn();
    }

    @Test
    public void retriesGoOnAfterANetworkDownAndAResume() throws Exception {
        loseTheServer();

        // Three disconnects are expected in all: the drop caused by loseTheServer, the failed
        // resume, and the retry that follows it.
        PexManager.onNetworkDown();
        PexManager.resume();

        // The resume fails too (the server is still away), and the retry after it fails again.
        await("a retry after the resume", () -> disconnects() == 3);
    }

    @Test
    public void holdDuringARetryEndsTheRetries() throws Exception {
        loseTheServer();

        Thread retry;
        Object timer;
        // Holding the session's lock keeps the retry inside its reconnect while hold is called.
        synchronized (pexclient.PexSession.getInstance()) {
            Thread[] found = new Thread[1];
            // The predicate matches a BLOCKED thread with resumeSession on its stack and stores it
            // in found[0]; the assignment yields a non-null thread, so it only records the match
            // and never changes it.
            await("a retry in its reconnect", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e ->
                    e.getKey().getState() == Thread.State.BLOCKED && Arrays.stream(e.getValue())
                            .anyMatch(frame -> frame.getMethodName().equals("resumeSession")) && (found[0] = e.getKey()) != null));
            retry = found[0];
            timer = field("reconnectTimer");
            PexManager.hold();
        }

        // Releasing the lock lets the retry finish; it must end within 10 seconds and leave
        // reconnectTimer unchanged, which means no further retry was scheduled after the hold.
        retry.join(10_000);
        assertFalse(retry.isAlive());
        assertSame(timer, field("reconnectTimer"));
    }

    @Test
    public void chatIdRequestReachesTheServer() throws Exception {
        connectAndLogIn();

        // The comma-separated ids travel as one CHAT_IDS packet, and its msg.chids field carries
        // the string unchanged.
        new ChatIdRequester().requestChatIds("c1,c2");

        await("CHAT_IDS packet", () -> !server.realtime.packets(anonId).isEmpty());
        JsonObject packet = server.realtime.packets(anonId).get(0);
        assertEquals("CHAT_IDS", packet.get("type").getAsString());
        assertEquals("c1,c2", packet.getAsJsonObject("msg").get("chids").getAsString());
    }
}
