package formatting;

import android.text.Spannable;
import android.text.SpannableString;
import android.util.Patterns;

import java.util.regex.Matcher;

import app.chat2.BlackUrlSpan;

/** The text of a chat row as it is shown: every web address in it becomes a link that opens it (ChatSession.openUrl). */
public final class TextFormatter {
    private static final TextFormatter instance = new TextFormatter();

    private TextFormatter() {
    }

    public static TextFormatter getInstance() {
        return instance;
    }

    /** The text with its links; "" for null. */
    public Spannable format(String text) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        Matcher matcher = Patterns.WEB_URL.matcher(spannable);
        while (matcher.find()) {
            String url = matcher.group();
            if (!url.contains("://")) url = "https://" + url;
            // The span covers only the matched characters; EXCLUSIVE keeps text typed at its edges
            // out of the link.
            spannable.setSpan(new BlackUrlSpan(url), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
