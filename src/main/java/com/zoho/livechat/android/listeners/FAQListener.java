package com.zoho.livechat.android.listeners;

import java.util.ArrayList;
import app.state.Article;

/** Receives help articles, or why they could not be had. */
public interface FAQListener {
    void onSuccess(ArrayList<Article> articles);

    /**
     * Called instead of onSuccess; code and message tell why.
     */
    void onFailure(int code, String message);
}
