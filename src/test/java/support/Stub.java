package support;

import java.io.IOException;
import java.io.UncheckedIOException;

import api.ApiConfig;
import stub.StubServer;

/** The stand-in server, started once on a free loopback port, with the SDK pointed at it. */
public final class Stub {
    private static StubServer server;

    private Stub() {
    }

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port.
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // The server outlives each test, so the base url is set again on each call and every
        // test's SDK points at it.
        ApiConfig.setBaseUrl(server.baseUrl());
        return server;
    }

    /** How many requests the server took as "METHOD /path". */
    public static long count(String request) {
        return server().requests.stream().filter(request::equals).count();
    }
}
