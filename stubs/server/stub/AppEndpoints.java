package stub;

/** The app itself: its settings for a key pair, visitor registration, push registration, logout, and the real-time connection. */
public final class AppEndpoints {
    private final StubServer server;

    AppEndpoints(StubServer server) {
        this.server = server;
    }
}
