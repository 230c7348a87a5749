package pexclient;

/**
 * Stand-in for the real-time client library's channel (the library is not to be had). It appears only in
 * PexMessageListener's callbacks; the stand-in opens no channels.
 */
public final class PexChannel {
    private PexChannel() {
    }
}
