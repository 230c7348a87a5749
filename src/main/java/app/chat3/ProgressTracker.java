package app.chat3;

import java.util.HashMap;
import java.util.Map;

/**
 * Where each voice note stands (milliseconds played, by its download address) and the row that shows it, so a
 * recycled or redrawn row finds its position again. Used on the main thread.
 */
public final class ProgressTracker {

    /** The row of a voice note: told where the playback stands, and whether it stopped there. */
    public interface ProgressListener {
        void update(int progress, boolean stopped);
    }

    private static final Map<String, Integer> progress = new HashMap<>();
    private static final Map<String, ProgressListener> listeners = new HashMap<>();

    private ProgressTracker() {
    }

    public static int getProgress(String url) {
        Integer value = progress.get(url);
        // An address with no saved position reads 0, the start.
        return value == null ? 0 : value;
    }

    public static void setProgress(String url, int value) {
        progress.put(url, value);
    }

    public static ProgressListener getListener(String url) {
        return listeners.get(url);
    }

    public static void setProgressListener(String url, ProgressListener listener) {
        // One row per address: a row bound later replaces the earlier one, so only the row now
        // showing the note is told.
        listeners.put(url, listener);
    }
}
