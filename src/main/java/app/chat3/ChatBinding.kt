package app.chat3

import android.app.Activity
import android.media.MediaRecorder
import android.view.View

/**
 * A voice note being recorded: the recorder that writes it to a file, and the recording view that shows its state
 * (slid to cancel or not).
 */
class ChatBinding private constructor(private val recordingView: View?) {
    private var recorder: MediaRecorder? = MediaRecorder()
    private var saveEnabled = false

    /**
     * MediaRecorder takes these calls in this order: source, then format, then encoder, then file.
     * Setting the encoder before the format throws IllegalStateException.
     */
    fun setOutputFile(path: String) {
        recorder?.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(path)
        }
    }

    /**
     * prepare, start and stop return a Result and log a failure instead of throwing. After release
     * they do nothing.
     */
    fun prepare() = runCatching { recorder?.prepare() }.onFailure { ChatSession.logException(it) }

    /** Whether the recording is kept when it stops. */
    fun setSaveEnabled(enabled: Boolean) {
        saveEnabled = enabled
    }

    fun start() = runCatching { recorder?.start() }.onFailure { ChatSession.logException(it) }

    fun stop() = runCatching { recorder?.stop() }.onFailure { ChatSession.logException(it) }

    /**
     * Nulling the recorder turns every later call into a no-op instead of a call on a released
     * recorder.
     */
    fun release() {
        recorder?.release()
        recorder = null
    }

    /** Shows whether the visitor's finger has slid far enough to cancel the recording. */
    fun updateSlideState(sliding: Boolean) {
        recordingView?.alpha = if (sliding) 0.5f else 1f
    }

    companion object {
        @JvmStatic
        fun create(recordingView: View?, activity: Activity?): ChatBinding = ChatBinding(recordingView)
    }
}
