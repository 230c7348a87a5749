package com.zoho.livechat.android.listeners;

/** Told whether an article could be opened. */
public interface OpenArticleListener {
    void onSuccess();

    /**
     * Called instead of onSuccess; code and message tell why.
     */
    void onFailure(int code, String message);
}
