/*
 * Sends a CHAT_IDS packet whose "chids" field carries the caller's chat id string through
 * PexManager, registering itself as the packet's listener; every listener callback is empty, so
 * nothing is done with the outcome, and a PexException is only logged.
 */
package app.pex;

import java.util.Hashtable;

import app.chat3.ChatSession;

import pexclient.PexChannel;
import pexclient.PexChatIdPacket;
import pexclient.PexException;
import pexclient.PexMessageListener;
import pexclient.PexPacket;
import pexclient.PexPacketType;
import pexclient.PexStatus;

public class ChatIdRequester implements PexMessageListener {
    @Override
    public void onPacketSent(final PexPacket packet) {
    }

    @Override
    public void onPacketReceived(final PexPacket packet) {
    }

    @Override
    public void onChannelOpened(final PexChannel channel) {
    }

    @Override
    public void onChannelUpdated(final PexChannel channel, final boolean success) {
    }

    @Override
    public void onChannelClosed(final PexChannel channel) {
    }

    @Override
    public void onStatusChanged(final PexStatus status) {
    }

    public void requestChatIds(String chatIds) {
        Hashtable fields = new Hashtable();
        fields.put("chids", chatIds);
        PexPacket packet = new PexChatIdPacket(PexPacketType.CHAT_IDS, fields);
        packet.setMessageListener(this);
        try {
            // PexManager.sendPacket sends only while the connection state is CONNECTED, so a
            // request made at any other time is dropped without error.
            PexManager.sendPacket(packet);
        } catch (PexException e) {
            ChatSession.log("" + e);
        }
    }
}
