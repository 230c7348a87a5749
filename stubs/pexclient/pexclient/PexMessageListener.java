package pexclient;

/** Stand-in for the real-time client library's packet listener (the library is not to be had). */
public interface PexMessageListener {
    void onPacketSent(PexPacket packet);

    void onPacketReceived(PexPacket packet);

    void onChannelOpened(PexChannel channel);

    void onChannelUpdated(PexChannel channel, boolean success);

    void onChannelClosed(PexChannel channel);

    void onStatusChanged(PexStatus status);
}
