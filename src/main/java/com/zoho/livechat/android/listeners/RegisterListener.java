package com.zoho.livechat.android.listeners;

/** Told whether the visitor could be registered under the host app's user id. */
public interface RegisterListener {
    void onSuccess();

    /**
     * Called instead of onSuccess; code and message tell why.
     */
    void onFailure(int code, String message);
}
