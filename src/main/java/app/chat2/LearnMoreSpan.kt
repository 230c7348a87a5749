/*
 * Makes a clickable link that opens its URL through the chat session when tapped, drawn underlined
 * in the theme color of the fragment's context.
 */
package app.chat2

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import app.chat3.ChatSession
import app.chat3.ColorUtils
import app.util.StreamUtils

class LearnMoreSpan(val url: String, private val chatFragment: ChatFragment) : ClickableSpan() {
    /**
     * Read on every draw; black is used whenever StreamUtils.isValid rejects the fragment's
     * current context.
     */
    val foregroundColor: Int
        get() {
            val context = chatFragment.context
            return if (StreamUtils.isValid(context)) {
                ColorUtils.getThemeColor(context!!)
            }else{
                Color.BLACK
            }
        }
    override fun onClick(textView: View) {
        ChatSession.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = foregroundColor
        ds.isUnderlineText = true
    }
}
