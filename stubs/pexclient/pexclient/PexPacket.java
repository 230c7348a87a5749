package pexclient;

import java.util.Hashtable;

/** Stand-in for the real-time client library's packet (the library is not to be had): a type and its fields. */
public class PexPacket {
    final PexPacketType type;
    final Hashtable msg;
    PexMessageListener listener;

    protected PexPacket(PexPacketType type, Hashtable msg) {
        this.type = type;
        this.msg = msg;
    }

    /** Told when the packet has reached the server, or when it failed. */
    public void setMessageListener(PexMessageListener listener) {
        this.listener = listener;
    }
}
