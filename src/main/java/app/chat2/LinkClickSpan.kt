package app.chat2

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import app.chat3.ChatSession
import app.chat3.ColorUtils
import app.util.StreamUtils

class LinkClickSpan(private val url: String, private val chatFragment: ChatFragment) :
    ClickableSpan() {
    override fun onClick(view: View) {
        ChatSession.openUrl(url)
    }

    /**
     * Falls back to opaque black when the fragment has no context, so the link still draws.
     */
    override fun updateDrawState(textPaint: TextPaint) {
        super.updateDrawState(textPaint)
        textPaint.color = if (StreamUtils.isNotEmpty(
                chatFragment.context
            )
        ) ColorUtils.getThemeColor(chatFragment.context) else Color.BLACK
        // Links are underlined whatever colour is chosen.
        textPaint.isUnderlineText = true
    }
}
