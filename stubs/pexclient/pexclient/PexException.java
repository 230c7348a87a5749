package pexclient;

/** Stand-in for the real-time client library's error (the library is not to be had); unchecked. */
public class PexException extends RuntimeException {
    public PexException(String message) {
        super(message);
    }
}
