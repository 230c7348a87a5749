package app.pex;

import java.util.Hashtable;

import app.chat3.ChatSession;
import app.conversations.wms.WmsConversationsEventsHandler;
import handlers.ChatMessageHandler;

/**
 * Receives each event of the real-time connection from PexManager's listener, on the connection's own thread. It
 * keeps whether the connection is up, and hands each chat event to WmsConversationsEventsHandler, which updates the
 * conversation store and tells the chat screen: a chat message (mtype 2), typing (12), a new or queued chat (104),
 * the chat's end (105), a chat event (110), and by number the events below. The operator's status (20) is logged.
 */
public class PexEventHandler {

    /** Events that PexManager hands on by number: a proactive message, and a message delivered, read or updated. */
    public static final int PROACTIVE_MESSAGE = 106, MESSAGE_DELIVERED = 107, MESSAGE_READ = 108, MESSAGE_UPDATED = 109;

    /** Whether the connection is up: set on connect, login and session resume, cleared on disconnect. */
    public volatile boolean connected = false;

    /**
     * Looked up on every event rather than held in a field.
     */
    private static WmsConversationsEventsHandler events() {
        return WmsConversationsEventsHandler.getInstance();
    }

    /**
     * Login, resume and restore all mark the connection as up, and only onDisconnected clears it.
     */
    public void onLoginSuccess() {
        connected = true;
        ChatSession.log("PEX | login");
    }

    public void onSessionResumed() {
        connected = true;
        ChatSession.log("PEX | session resumed");
    }

    public void onSessionRestored() {
        connected = true;
        ChatSession.log("PEX | session restored");
    }

    public void onDisconnected() {
        connected = false;
        ChatSession.log("PEX | disconnected");
    }

    public void onChatMessage(Hashtable msg) {
        // ChatMessageHandler gets the message before the conversation store and the chat screen
        // do.
        ChatMessageHandler.handle(msg);
        events().onChatMessage(msg);
    }

    public void onTyping(Hashtable msg) {
        events().onTypingStatus(msg);
    }

    public void onAgentStatus(Hashtable msg) {
        // The payload is not read, so an operator's status change affects no state here.
        ChatSession.log("PEX | operator status");
    }

    public void onVisitorUpdate(Hashtable msg) {
        events().onChatUpdate(msg);
    }

    public void onChatEnd(Hashtable msg) {
        events().onChatEnd(msg);
    }

    public void onChatAction(Hashtable msg) {
        events().onChatAction(msg);
    }

    /**
     * Types 106 to 109 are dispatched, and any other mtype is only logged with its number.
     */
    public void onOtherMessage(int mtype, Hashtable msg) {
        if (mtype == PROACTIVE_MESSAGE) {
            // The key may be absent, and then null is passed. Any other value is passed as its
            // toString.
            Object realChatId = msg.get("r_chat_id");
            events().onProactiveMessage(msg, realChatId == null ? null : realChatId.toString());
        } else if (mtype == MESSAGE_DELIVERED) {
            events().onMessageDelivered(msg);
        } else if (mtype == MESSAGE_READ) {
            events().onMessageRead(msg);
        } else if (mtype == MESSAGE_UPDATED) {
            events().onMessageUpdated(msg);
        } else {
            ChatSession.log("PEX | event " + mtype);
        }
    }
}
