package com.zoho.livechat.android.listeners;

/** Told whether the registered visitor could be returned to an anonymous one. */
public interface UnRegisterListener {
    void onSuccess();

    /**
     * Called instead of onSuccess; code and message tell why.
     */
    void onFailure(int code, String message);
}
