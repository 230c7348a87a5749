package com.zoho.livechat.android.listeners;

/** Set by the host app for the SDK's events. */
public interface SalesIQListener {
}
