package pexclient;

/** Stand-in for the real-time client library's packet types (the library is not to be had). */
public enum PexPacketType {
    /** The visitor's chat ids, so that the server sends their events on this connection. */
    CHAT_IDS
}
