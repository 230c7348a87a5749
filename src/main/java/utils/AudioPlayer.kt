package utils

import android.media.MediaPlayer

/** The player of the chat's voice notes: one plays at a time. */
object AudioPlayer {
    private var player: MediaPlayer? = null

    /** Plays the audio file, stopping the one that played. */
    @JvmStatic
    fun play(path: String) {
        // Frees the previous player before a new one is made, so only one ever holds resources.
        release()
        player = MediaPlayer().apply {
            setDataSource(path)
            // prepare() blocks the calling thread. If it or setDataSource throws, player stays
            // null.
            prepare()
            start()
        }
    }

    /** Stops the playing voice note and frees the player. */
    @JvmStatic
    fun release() {
        player?.release()
        player = null
    }
}
