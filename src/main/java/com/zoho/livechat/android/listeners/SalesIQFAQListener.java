package com.zoho.livechat.android.listeners;

/** Set by the host app for help article events. */
public interface SalesIQFAQListener {
}
