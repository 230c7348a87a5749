package com.zoho.livechat.android.listeners;

import android.graphics.drawable.Drawable;

/** Receives the image of the operator who would take a department's chat. */
public interface OperatorImageListener {
    void onSuccess(Drawable drawable);

    /**
     * Called instead of onSuccess; code and message tell why.
     */
    void onFailure(int code, String message);
}
