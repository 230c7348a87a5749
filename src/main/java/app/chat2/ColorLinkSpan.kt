/*
 * Clickable, underlined link span that passes its url to ChatSession.openUrl when tapped.
 */
package app.chat2

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import app.chat3.ChatSession
import app.chat3.ColorUtils

class ColorLinkSpan(private val url: String, private val chatFragment: ChatFragment) :
    ClickableSpan() {
    override fun onClick(view: View) {
        ChatSession.openUrl(url)
    }

    override fun updateDrawState(textPaint: TextPaint) {
        super.updateDrawState(textPaint)
        // The colour is read from the fragment's current activity each time the span is drawn.
        textPaint.color = ColorUtils.getThemeColor(chatFragment.activity)
        textPaint.isUnderlineText = true
    }
}
