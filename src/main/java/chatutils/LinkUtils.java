package chatutils;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/** How the chat rows' texts take taps: a tap on a link's span opens the link. */
public final class LinkUtils {

    private LinkUtils() {
    }

    public static MovementMethod getMovementMethod() {
        // One shared instance; without it, link spans in a TextView do not react to taps.
        return LinkMovementMethod.getInstance();
    }
}
