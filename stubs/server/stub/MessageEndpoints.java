package stub;

/** Conversations and their messages: start, join, leave a message, list by page, send (with a file), mark read; debug logs. */
public final class MessageEndpoints {
    private final StubServer server;

    MessageEndpoints(StubServer server) {
        this.server = server;
    }
}
