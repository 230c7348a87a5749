package support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.livechat.SalesIQ;
import callbacks.InitCallback;
import stub.StubServer;

/** Starts the SDK the way a host app does, against the stand-in server, and waits for what runs in the background. */
public final class Sdk {
    public static final String APP_KEY = "appkey1";
    public static final String ACCESS_KEY = "accesskey1";
    public static final String SCREEN_NAME = "portal1";

    private Sdk() {
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void await(BooleanSupplier condition) {
        // Deadline of 10 s. It is checked after each idle, so a stuck condition fails the test
        // instead of hanging.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Gives background threads time to post their work between runs of the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One more run, for what was posted by the step that made the condition true.
        idle();
    }

    /**
     * Runs what is due on the main looper. With frames paused (a screen with a row that pulses without end), one
     * frame's time passes too, so that layouts run and animations take a step.
     */
    private static void idle() {
        if (ShadowChoreographer.isPaused()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        else shadowOf(Looper.getMainLooper()).idle();
    }

    /** SalesIQ.init with the app's keys; returns "success" or "code message" once the init callback is told. */
    public static String init(String appKey) {
        StubServer server = Stub.server();
        // The server lives across tests, so the app is added only when it is missing.
        if (server.app.app(APP_KEY) == null) server.app.addApp(APP_KEY, ACCESS_KEY, SCREEN_NAME);
        AtomicReference<String> result = new AtomicReference<>();
        // appKey may differ from APP_KEY, which lets a test see the failure code and message.
        SalesIQ.init(RuntimeEnvironment.getApplication(), appKey, ACCESS_KEY, null, null, new InitCallback() {
            @Override
            public void onSuccess() {
                result.set("success");
            }

            @Override
            public void onFailure(int code, String message) {
                result.set(code + " " + message);
            }
        }, null);
        await(() -> result.get() != null);
        return result.get();
    }

    /** A started SDK: init succeeded and the real-time connection's login reply was taken. */
    public static StubServer start() {
        assertTrue(init(APP_KEY).equals("success"));
        StubServer server = Stub.server();
        // The sid preference is only set once the real-time login reply has been handled.
        await(() -> app.prefs.AppPreferences.getPreferences().getString("sid", null) != null);
        return server;
    }
}
