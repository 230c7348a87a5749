package com.zoho.livechat.android.listeners;

import java.util.ArrayList;
import app.state.Chat;

/** Receives the visitor's conversations, each with its last message, or why they could not be had. */
public interface ConversationListener {
    void onSuccess(ArrayList<Chat> conversations);

    /**
     * Called instead of onSuccess; code and message tell why.
     */
    void onFailure(int code, String message);
}
