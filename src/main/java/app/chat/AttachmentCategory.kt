package app.chat

import com.google.gson.annotations.SerializedName

/** What an uploaded file is for: a plain attachment, a recorded voice note, or the app logs an operator asked for. */
enum class AttachmentCategory {
    /**
     * Gson reads and writes these serialized names, not the constant names.
     */
    @SerializedName("attachment") Attachment,
    @SerializedName("voice_note") VoiceNote,
    @SerializedName("app_logs") AppLogs
}
