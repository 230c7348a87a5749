package pexclient;

import java.util.Hashtable;

/**
 * Stand-in for the real-time client library's connection listener (the library is not to be had). Called on the
 * connection's own thread; each server event arrives as a Hashtable with "mtype" and "msg".
 */
public interface PexConnectionListener {
    void onConnected();

    void onConnecting();

    void onMessage(Hashtable data);

    void onDisconnected();
}
