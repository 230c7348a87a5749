package com.zoho.livechat.android.listeners;

/** Set by the host app for the actions it added through SalesIQ.ActionSettings. */
public interface SalesIQActionListener {
}
