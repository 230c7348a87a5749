/*
 * Makes a clickable link that opens its URL through the chat session when tapped, and always draws
 * it black and underlined.
 */
package app.chat2

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import app.chat3.ChatSession

class BlackUrlSpan(private val url: String) : ClickableSpan() {
    override fun onClick(textView: View) {
        ChatSession.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = Color.BLACK
        ds.isUnderlineText = true
    }
}
