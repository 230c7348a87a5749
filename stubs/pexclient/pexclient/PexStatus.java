package pexclient;

/** Stand-in for the real-time client library's packet status (the library is not to be had). */
public enum PexStatus {
    /** The server did not take the packet. */
    FAILED
}
