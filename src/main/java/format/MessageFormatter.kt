/*
 * Builds styled text by copying the input piece by piece, dropping the mark characters and
 * spanning what they enclose; null input gives an empty result.
 */
package format

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

/** A text as the chat screen shows it: *bold* and _italic_ marks become styles. */
class MessageFormatter private constructor() {

    fun format(text: CharSequence?): Spannable {
        val builder = SpannableStringBuilder()
        val source = text?.toString() ?: return builder
        // Marks do not nest: in *_a_* the star pair wins and the underscores stay as text, and **
        // with nothing inside is no mark.
        val marks = Regex("\\*([^*]+)\\*|_([^_]+)_")
        var last = 0
        for (match in marks.findAll(source)) {
            builder.append(source, last, match.range.first)
            val start = builder.length
            val bold = match.groupValues[1].isNotEmpty()
            builder.append(if (bold) match.groupValues[1] else match.groupValues[2])
            builder.setSpan(StyleSpan(if (bold) Typeface.BOLD else Typeface.ITALIC), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Example: for "a *b* c", "a " is copied, b is spanned bold over 2 to 3, last becomes
            // 5, and the tail makes "a b c".
            last = match.range.last + 1
        }
        return builder.append(source, last, source.length)
    }

    companion object {
        private val instance = MessageFormatter()

        @JvmStatic
        fun getInstance(): MessageFormatter = instance
    }
}
