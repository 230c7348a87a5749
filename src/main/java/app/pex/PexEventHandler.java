package app.pex;

import java.util.Hashtable;

import app.chat3.ChatSession;
import handlers.ChatMessageHandler;

/**
 * Receives each event of the real-time connection from PexManager's listener, on the connection's own thread. It
 * keeps whether the connection is up; the chat messages go to ChatMessageHandler, and the other events are logged
 * (PexManager has logged their payload) for the chat screen and the conversation store to take over.
 */
public class PexEventHandler {

    /** Whether the connection is up: set on connect, login and session resume, cleared on disconnect. */
    public volatile boolean connected = false;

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
        ChatMessageHandler.handle(msg);
    }

    public void onTyping(Hashtable msg) {
        ChatSession.log("PEX | typing");
    }

    public void onAgentStatus(Hashtable msg) {
        ChatSession.log("PEX | operator status");
    }

    public void onVisitorUpdate(Hashtable msg) {
        ChatSession.log("PEX | visitor update");
    }

    public void onChatEnd(Hashtable msg) {
        ChatSession.log("PEX | chat end");
    }

    public void onChatAction(Hashtable msg) {
        ChatSession.log("PEX | chat action");
    }

    public void onOtherMessage(int mtype, Hashtable msg) {
        ChatSession.log("PEX | event " + mtype);
    }
}
