package pexclient;

import java.util.Hashtable;

/** Stand-in for the real-time client library's chat-id packet (the library is not to be had). */
public class PexChatIdPacket extends PexPacket {
    public PexChatIdPacket(PexPacketType type, Hashtable msg) {
        super(type, msg);
    }
}
