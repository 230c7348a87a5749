package app.chat3;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

/**
 * The voice note that is playing: one at a time, named by its download address. Its row (ProgressTracker) is told
 * where the playback stands every quarter second, and when it stops.
 */
public final class TransferState {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static MediaPlayer player;
    private static String activeFileId;

    private TransferState() {
    }

    /** The address of the voice note that is playing, or null. */
    public static String getActiveFileId() {
        return activeFileId;
    }

    public static boolean isInProgress(String url) {
        return url != null && url.equals(activeFileId);
    }

    /**
     * Plays the file of the voice note from the position (milliseconds); for the one playing, moves it there, or
     * pauses it for -1.
     */
    public static void update(String url, Uri file, int position) {
        // A call for the note already playing seeks it, or for -1 ends it and tells its row where
        // it stood.
        if (isInProgress(url)) {
            if (position == -1) stop(true);
            else player.seekTo(position);
            return;
        }
        // One note at a time: any other note is released first and its row is told it stopped.
        stop(true);
        try {
            // create gives null, or may throw, for a file it cannot play; then nothing plays and
            // no address is active.
            player = MediaPlayer.create(MobilistenInitProvider.getAppContext(), file);
        } catch (RuntimeException e) {
            player = null;
        }
        if (player == null) return;
        activeFileId = url;
        player.setOnCompletionListener(p -> {
            // The end resets the saved position so the next play starts over. stop(false) is used
            // because the row is told here with 0.
            ProgressTracker.setProgress(url, 0);
            stop(false);
            notifyRow(url, 0, true);
        });
        // A negative position starts from the beginning.
        player.seekTo(Math.max(0, position));
        player.start();
        main.post(TransferState::tick);
    }

    private static void tick() {
        if (player == null || activeFileId == null) return;
        int position = player.getCurrentPosition();
        ProgressTracker.setProgress(activeFileId, position);
        notifyRow(activeFileId, position, false);
        main.postDelayed(TransferState::tick, 250);
    }

    private static void stop(boolean tellRow) {
        // Drops the pending tick; this handler carries only ticks.
        main.removeCallbacksAndMessages(null);
        String url = activeFileId;
        activeFileId = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (tellRow && url != null) notifyRow(url, ProgressTracker.getProgress(url), true);
    }

    private static void notifyRow(String url, int position, boolean stopped) {
        ProgressTracker.ProgressListener listener = ProgressTracker.getListener(url);
        if (listener != null) listener.update(position, stopped);
    }
}
