/*
 * Keeps one process-wide PexSession connection and tracks it through ConnectionState values held
 * in static fields. connect() creates the session client on first use and opens it with the stored
 * anonymous id; the nested PexListener receives the session's callbacks, moves the state, and
 * forwards server messages by mtype to the shared PexEventHandler. The sid and xa from the mtype 0
 * reply are kept and reused both when reopening and for timed resumeSession attempts, whose delays
 * back off through retryDelays. hold, disconnect and network loss set forceDisconnect, which stops
 * any retry chain until connect or resume clears it.
 */
package app.pex;

import android.content.SharedPreferences;
import android.util.Log;

import app.chat3.ChatPrefs;
import app.chat3.ChatSession;

import handlers.ChatMessageHandler;

import app.util.StreamUtils;

import chats.ChatCache;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import app.prefs.AppPreferences;

import json.JsonUtils;

import pexclient.PexConnectionListener;
import pexclient.PexPacket;
import pexclient.PexSession;

import pexconfig.PexConnectParams;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PexManager {

    /**
     * CONNECTING is set when an open starts, CONNECTED by onConnected or a -3/-4 reply, RECONNECT
     * after an unforced disconnect, and DISCONNECTED otherwise.
     */
    public enum ConnectionState {
        CONNECTING,
        DISCONNECTED,
        RECONNECT,
        CONNECTED
    }

    private static PexSession sessionClient;
    private static PexEventHandler eventHandler = new PexEventHandler();
    private static Timer reconnectTimer;
    private static ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * When true, a disconnect stays DISCONNECTED and no retry is scheduled or continued.
     */
    private static boolean forceDisconnect = false;
    /**
     * Index into retryDelays, capped at 4 so the last delay repeats, and reset to 0 whenever a
     * chain stops.
     */
    private static int retryIndex = 0;

    /**
     * Session id and xa from the mtype 0 reply; passed to open and resumeSession, and nulled by
     * clearSession.
     */
    private static String sid = null;
    private static String xa = null;
    /**
     * True while a reconnect chain started by onDisconnected may be running, so a further
     * disconnect does not start a second chain.
     */
    private static boolean reconnecting = false;
    // Delays in milliseconds between reconnect attempts; the last one repeats.
    private static List<Long> retryDelays = Arrays.asList(
            5000L,
            15000L,
            30000L,
            60000L,
            900000L);
    /**
     * Sent as the x-pex-bw header: 2 * 1024 * 1024 = 2097152.
     */
    private static final Long MAX_BANDWIDTH = 2 * 1024 * 1024L;


    /**
     * Network loss stops the retry chain and sets forceDisconnect, so a disconnect reported
     * meanwhile is not retried.
     */
    public static void onNetworkDown() {
        ChatSession.log("PEX | Network down");

        cancelReconnectTimer();
    }

    /**
     * Packets go out only in CONNECTED; in any other state they are dropped without notice, and a
     * send exception is logged rather than thrown.
     */
    public static void sendPacket(PexPacket packet) {
        if (state == ConnectionState.CONNECTED) {
            try {
                sessionClient.send(packet);
            } catch (Exception e) {
                ChatSession.logException(e);
            }
        }
    }

    /**
     * Resumes only once a connection has been started (state not DISCONNECTED), clearing
     * forceDisconnect first so later disconnects may schedule retries again.
     */
    public static void resume() {

        try {
            if (state != ConnectionState.DISCONNECTED) {
                forceDisconnect = false;
                sessionClient.resume();

                ChatSession.log("PEX | RESUME");
            }
        } catch (Exception e) {
            Log.e(AppPreferences.getTag(), e.toString());
        }
    }

    /**
     * Shared stop path for network loss, hold and disconnect; setting forceDisconnect is what
     * keeps the listener from scheduling new attempts, and the cancelled timer is kept because
     * scheduleReconnect replaces it before reuse.
     */
    private static void cancelReconnectTimer() {
        forceDisconnect = true;
        reconnecting = false;

        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer.purge();
        }

        retryIndex = 0;
    }

    /**
     * One resume attempt with the stored sid and xa; its outcome arrives through the listener, not
     * as a return value, and failures are only logged.
     */
    private static void reconnect() {

        try {
            sessionClient.resumeSession(sid, xa);

            ChatSession.log("PEX | RECONNECT");

        } catch (Exception e) {
            ChatSession.logException(e);
        }
    }

    /**
     * Forgets the resume credentials so the next open starts without sid and xa, and clears the
     * system properties connect sets from preferences.
     */
    public static void clearSession() {
        sid = null;
        xa = null;
        System.clearProperty("sid");
        System.clearProperty("xa");
        System.clearProperty("insid");
        System.clearProperty("pnskey");
    }

    public static void connect() {

        // The session client and its listener are created once and kept for the process.
        if (sessionClient == null) {
            sessionClient = PexSession.getInstance();
            sessionClient.setConnectionListener(new PexListener());
        }

        if (reconnectTimer == null) {
            reconnectTimer = new Timer();
        }

        // Nothing is opened while the session client reports itself active.
        if (isOnHold()) {
            return;
        }

        if (state == ConnectionState.CONNECTING) {
            forceDisconnect = false;
        }

        // A pending reconnect chain is stopped and the state dropped to DISCONNECTED so the open
        // below runs in its place.
        if (state == ConnectionState.RECONNECT) {
            reconnecting = false;
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer.purge();
            }

            retryIndex = 0;

            state = ConnectionState.DISCONNECTED;
        }

        SharedPreferences sp = AppPreferences.getPreferences();

        System.setProperty("enablelog", "false");

        // Opens only from DISCONNECTED and only once an anonymous id is stored; in CONNECTING or
        // CONNECTED the call changes nothing beyond the flags above.
        if (sp != null && state == ConnectionState.DISCONNECTED && sp.contains("annonid")) {
            state = ConnectionState.CONNECTING;
            reconnecting = false;
            forceDisconnect = false;

            String annonid = sp.getString("annonid", null);

            System.setProperty("pex.prd", "LD");
            System.setProperty("pex.config", "15");

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("X-Pex-Agent", AppPreferences.getPexAgent());
            headers.put("x-pex-bw", String.valueOf(MAX_BANDWIDTH));
            headers.put("x-appkey", ChatSession.getAppKey());

            if (sp.contains("insid")) {
                System.setProperty("insid", sp.getString("insid", null));
            }

            if (sp.contains("pnskey")) {
                System.setProperty("pnskey", sp.getString("pnskey", null));
            }

            PexConnectParams connectParams = new PexConnectParams(ChatSession.getPortalKey());
            connectParams.setPackageName(MobilistenInitProvider.getAppContext().getPackageName());
            connectParams.setDeviceId(AppPreferences.getDeviceId());
            connectParams.setAnonId(annonid);
            connectParams.setAppVersion(ChatSession.getAppVersion());

            sessionClient.setHeartbeatInterval(60);

            try {
                if (getServerUrl() != null && !getServerUrl().equalsIgnoreCase("wss://")) {
                    sessionClient.open(getServerUrl() + "/pconnect", connectParams, headers, sid, xa);

                    ChatSession.log("PEX | PCONNECT INIT");
                } else {
                    state = ConnectionState.DISCONNECTED;
                }
            } catch (Exception e) {
                state = ConnectionState.DISCONNECTED;
                ChatSession.logException(e);
            }
        }
    }

    /**
     * Retries are stopped before closing, so a disconnect reported afterwards sees forceDisconnect
     * and leaves the state DISCONNECTED.
     */
    public static void disconnect() {

        ChatSession.log("PEX | disconnect");

        cancelReconnectTimer();

        try {

            if (sessionClient != null) {
                state = ConnectionState.DISCONNECTED;

                sessionClient.close();
            }
        } catch (Exception e) {
            ChatSession.logException(e);
        }
    }

    public static PexEventHandler getEventHandler() {
        return eventHandler;
    }

    public static ConnectionState getState() {
        return state;
    }

    /** The connection's state under the names the chat screen reads it by. */
    public static ConnectionState getStatus() {
        return state;
    }

    public static ConnectionState getConnectionState() {
        return state;
    }

    private static String getServerUrl() {
        if (AppPreferences.getPreferences() != null) {
            return "wss://" + AppPreferences.getPreferences().getString("wms_server_url", "");
        }
        return null;
    }

    /**
     * Retries are stopped first; the session itself is held only when CONNECTED.
     */
    public static void hold() {

        ChatSession.log("PEX | HOLD CALLED");

        cancelReconnectTimer();

        if (state == ConnectionState.CONNECTED) {
            try {
                sessionClient.hold();

                ChatSession.log("PEX | HOLD");
            } catch (Exception e) {
                Log.e(AppPreferences.getTag(), e.toString());
            }
        }
    }

    /**
     * Returns the session client's isActive result, or false when there is no client or the check
     * throws.
     */
    public static boolean isOnHold() {
        try {
            return sessionClient != null && sessionClient.isActive();
        } catch (Exception e) {
            ChatSession.logException(e);
        }

        return false;
    }

    /**
     * Its methods write PexManager's static state directly; the task built in scheduleReconnect
     * runs on a Timer thread.
     */
    static class PexListener implements PexConnectionListener {

        @Override
        public void onConnected() {
            // A successful connection ends any retry chain and resets the delay index, so the next
            // outage starts again at 5 seconds.
            PexManager.getEventHandler().connected = true;
            state = ConnectionState.CONNECTED;
            reconnecting = false;
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer.purge();
            }

            retryIndex = 0;

            ChatSession.log("PEX | CONNECT");
        }

        @Override
        public void onConnecting() {

        }

        /**
         * Each attempt replaces the Timer, because a cancelled java.util.Timer accepts no more
         * tasks; the delay comes from retryIndex, so attempts wait 5, 15, 30 and 60 seconds, then
         * 900 seconds for every later one.
         */
        private void scheduleReconnect() {
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer.purge();
            }

            reconnectTimer = new Timer();
            reconnectTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            reconnect();

                            if (retryIndex < 4) {
                                retryIndex++;
                            }

                            // The check runs right after reconnect returns, so an attempt whose
                            // answer arrives later still queues the next try; a -3 or -4 reply
                            // cancels it, and a hold or disconnect meanwhile ends the chain.
                            if (state != ConnectionState.CONNECTED && !forceDisconnect) {
                                scheduleReconnect();
                            }
                        }
                    }, retryDelays.get(retryIndex));
        }

        @Override
        public void onMessage(Hashtable data) {
            ChatSession.log("PEX | Data: " + JsonUtils.toJson(data));

            // mtype is parsed from its string form and picks the handler below; any other mtype
            // whose msg is a map goes to onOtherMessage, and one whose msg is not a map is
            // dropped.
            int mtype = Integer.parseInt(data.get("mtype").toString());

            if (mtype == 0) {
                Hashtable msg = (Hashtable) data.get("msg");

                // The sid and xa kept here are what later opens and resumeSession attempts use.
                xa = (String) msg.get("xa");
                sid = (String) msg.get("sid");

                SharedPreferences sp = AppPreferences.getPreferences();
                SharedPreferences.Editor spe = sp.edit();

                if (sp.contains("sid")) {
                    spe.remove("sid");
                }

                String serverTime = null;
                if (msg.containsKey("t")) {
                    serverTime = (String) msg.get("t");
                }
                if (serverTime != null && serverTime.trim().length() > 0) {
                    // stime stores local time minus server time, e.g. local 10500 against server
                    // 10000 stores "500".
                    spe.putString("stime", String.valueOf(System.currentTimeMillis() - Long.valueOf(serverTime)));
                }

                spe.putString("sid", sid);
                spe.putString("wmsid", msg.get("zuid").toString());
                spe.apply();

                String uname = (String) msg.get("accesskey");
                String screenname = (String) msg.get("screenname");
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("screenname", screenname);
                ed.putString("embeduname", uname);
                ed.apply();

                // Stored chats are replayed through ChatMessageHandler before onLoginSuccess is
                // raised.
                List chats = StreamUtils.toList(ChatPrefs.getStoredChats());
                if (chats != null) {
                    for (Object chat : chats) {
                        ChatMessageHandler.handle((Hashtable) chat);
                    }
                }

                eventHandler.onLoginSuccess();
            } else if (mtype == -3) {
                // -3 and -4 both count as connected and end the retry chain; they differ only in
                // which event is raised.
                state = ConnectionState.CONNECTED;
                reconnecting = false;
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer.purge();
                }

                retryIndex = 0;

                eventHandler.onSessionResumed();
            } else if (mtype == -4) {
                state = ConnectionState.CONNECTED;
                reconnecting = false;
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer.purge();
                }

                retryIndex = 0;

                eventHandler.onSessionRestored();
            } else if (mtype == -5) {
                // -5 sets forceDisconnect and stops retries without changing state, so the
                // disconnect that follows is not retried.
                ChatSession.log("PEX | forceDisconnect");
                forceDisconnect = true;
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer.purge();
                }

                retryIndex = 0;

                eventHandler.onDisconnected();
            } else if (mtype == 2) {
                eventHandler.onChatMessage((Hashtable) data.get("msg"));
            } else if (mtype == 12) {
                eventHandler.onTyping((Hashtable) data.get("msg"));
            } else if (mtype == 20) {
                eventHandler.onAgentStatus((Hashtable) data.get("msg"));
            } else if (mtype == 104) {
                eventHandler.onVisitorUpdate((Hashtable) data.get("msg"));
            } else if (mtype == 105) {
                eventHandler.onChatEnd((Hashtable) data.get("msg"));
            } else {
                Object payload = data.get("msg");

                if (mtype == 110) {
                    eventHandler.onChatAction((Hashtable) payload);
                } else {
                    if (payload instanceof Hashtable) {
                        eventHandler.onOtherMessage(mtype, (Hashtable) payload);
                    }
                }
            }
        }

        @Override
        public void onDisconnected() {
            // The chat cache is cleared and listeners are told on every disconnect, before
            // deciding whether to retry.
            ChatCache.clearChats();

            state = ConnectionState.DISCONNECTED;

            ChatSession.log("PEX | DISCONNECTED isForceDisconnect: " + forceDisconnect + ", isReconnect: " + reconnecting + ", isHold: " + isOnHold());
            eventHandler.onDisconnected();

            try {
                if (!forceDisconnect) {
                    state = ConnectionState.RECONNECT;
                }

                // A chain starts only if none is marked running, the disconnect was not forced and
                // the session is not active; reconnecting stays true until a connection, a -3 or
                // -4 reply, a new connect or a stop clears it.
                if (!reconnecting && !forceDisconnect && !sessionClient.isActive()) {
                    reconnecting = true;
                    scheduleReconnect();
                }
            } catch (Exception e) {
                ChatSession.logException(e);
            }
        }
    }
}
