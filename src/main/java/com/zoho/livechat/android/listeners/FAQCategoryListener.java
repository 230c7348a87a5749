package com.zoho.livechat.android.listeners;

import java.util.ArrayList;
import app.state.Category;

/** Receives the help article categories, or why they could not be had. */
public interface FAQCategoryListener {
    void onSuccess(ArrayList<Category> categories);

    /**
     * Called instead of onSuccess; code and message tell why.
     */
    void onFailure(int code, String message);
}
