package stub;

/**
 * The real-time endpoint (/pconnect) that the stand-in of the real-time client library (stubs/pexclient) connects
 * to: it sends each visitor's events (login reply, new messages, typing, chat end, ...) as they happen.
 */
public final class Realtime {
    private final StubServer server;

    Realtime(StubServer server) {
        this.server = server;
    }
}
