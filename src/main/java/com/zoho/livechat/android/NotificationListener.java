package com.zoho.livechat.android;

/** Set by the host app for the SDK's notifications. */
public interface NotificationListener {
}
