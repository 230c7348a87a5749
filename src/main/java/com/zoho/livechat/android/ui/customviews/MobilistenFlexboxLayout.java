package com.zoho.livechat.android.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;

/** The wrapping row of a message's text and its time: a FlowLayout. */
public class MobilistenFlexboxLayout extends FlowLayout {

    /**
     * Adds nothing to FlowLayout; rows break just as there.
     */
    public MobilistenFlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
