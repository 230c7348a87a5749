package com.zoho.livechat.android.listeners;

/** Set by the host app (SalesIQ.setListener) to hear the SDK's events, e.g. "OPERATOR_ONLINE" and "OPERATOR_OFFLINE". */
public interface SalesIQListener {
    /**
     * event names the event as text; what data and extra hold depends on it.
     */
    void onEvent(String event, Object data, Object extra);
}
