package com.zoho.livechat.android.listeners;

/** Set by the host app for chat events. */
public interface SalesIQChatListener {
}
