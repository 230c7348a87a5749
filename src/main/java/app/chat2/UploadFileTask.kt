/*
 * Turns a shared file or stream into an attachment message and hands it to the view model for
 * upload. A missing file is first written from the stream. Images then get their pixel size and
 * video or audio their duration. Files of 50,000,000 bytes or more are sent as chunked uploads
 * after a status refresh on the main thread.
 */
package app.chat2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.chat.AttachmentCategory
import app.chat.Message
import app.chat3.FileNameResolver
import app.util.TimeUtils
import app.util.StreamUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStream

/**
 * Coroutine for [ChatFragment.shareFile]. Handles file-source resolution,
 * image dimension probing, video/audio duration extraction, and the final
 * upload call on the chat view model.
 */
internal class UploadFileTask(
    private val file: java.io.File?,
    private val time: Long?,
    private val stream: InputStream?,
    private val name: String?,
    private val size: Long,
    private val mimeType: String?,
    private val chatFragment: ChatFragment,
    private val isVoiceNote: Boolean
) {
    /**
     * File saving, bounds decoding and metadata reading run on the caller's dispatcher; only the
     * status update switches to the main thread.
     */
    suspend fun invokeSuspend() {
        var fileLocal: java.io.File? = file
        var dimension: Message.Attachment.Dimension? = null
        // A missing time becomes the current time; the same value names the saved file and becomes
        // the message time.
        val localTime: Long = time ?: TimeUtils.currentTime()

        // An explicit file takes precedence; the stream is read only when no file was given and it
        // passes the validity check.
        val shouldReadStream = fileLocal == null && StreamUtils.isValid(stream)
        if (shouldReadStream) {
            fileLocal = FileNameResolver.saveStream(stream,
                FileNameResolver.buildName(name, localTime))
        }
        // Everything below runs only when the resulting file passes the validity check, so a
        // failed save uploads nothing.
        if (StreamUtils.isValid(fileLocal)) {
            // One limit decides two things: files up to it get image dimensions, and files at or
            // above it upload in chunks, so exactly 50,000,000 bytes gets both.
            val sizeLimit: Long = 50000000

            if (size <= sizeLimit) {
                if (mimeType != null && mimeType.contains("image")) {
                    // Only the bounds are decoded to get the image dimension
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    options.inInputShareable = false
                    options.inPurgeable = true
                    options.inPreferredConfig = Bitmap.Config.ALPHA_8
                    options.inDither = true

                    // With bounds-only decoding no bitmap is kept, but outWidth and outHeight are
                    // filled; an undecodable file leaves them at -1.
                    BitmapFactory.decodeFile(fileLocal!!.absolutePath, options)
                    dimension = FileNameResolver.getDimension(options.outWidth, options.outHeight)
                }
            }
            var duration = -1L
            var durationText: String? = null
            if ((mimeType != null && mimeType.contains("video")) || (mimeType != null && mimeType.contains("audio"))) {
                val mContext = chatFragment.context
                if (StreamUtils.isValid(mContext)) {
                    val mmr = MediaMetadataRetriever()
                    // A missing or non-numeric duration becomes -1; the retriever is released even
                    // when setDataSource throws, and the exception still propagates.
                    val durationLocal = try {
                        mmr.setDataSource(chatFragment.context, Uri.fromFile(fileLocal))
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            ?.toLongOrNull() ?: -1L
                    } finally {
                        mmr.release()
                    }
                    if (durationLocal != -1L) {
                        duration = durationLocal
                        // Example: 125000 ms gives 2 minutes and 5 seconds, formatted as 02:05;
                        // 100 minutes or more prints all digits, such as 100:00.
                        val min = durationLocal / 1000 / 60
                        val seconds = durationLocal / 1000 % 60
                        // Formatted as mm:ss
                        val sb = StringBuilder()
                        sb.append(if (min < 10) "0" else "")
                        sb.append(min)
                        sb.append(":")
                        sb.append(if (seconds < 10) "0" else "")
                        sb.append(seconds)
                        durationText = sb.toString()
                    }
                }
            }

            // Chat id, department id and owner id must all be valid, which is what the !! reads
            // below rely on; sessionId is passed as it is.
            if (StreamUtils.isValid(chatFragment.salesIQChat?.chid) && StreamUtils.isValid(chatFragment.salesIQChat?.departmentId) && StreamUtils.isValid(chatFragment.salesIQChat?.ownerId)){
                val chatViewModel = chatFragment.chatViewModel
                val sessionId = chatFragment.salesIQChat?.sessionId
                val chid = chatFragment.salesIQChat?.chid!!
                val departmentId = chatFragment.salesIQChat?.departmentId!!

                // Substrings are checked in the order image, video, audio, so the first match
                // wins; any other type, or null, is a generic file.
                val attachmentType = if (mimeType != null && mimeType.contains("image")) "image"
                else if (mimeType != null && mimeType.contains("video")) "video"
                else if (mimeType != null && mimeType.contains("audio")) "audio"
                else "file"

                val messageType = when (attachmentType) {
                    "image" -> Message.MessageType.Image
                    "video" -> Message.MessageType.Video
                    "audio" -> Message.MessageType.Audio
                    else -> Message.MessageType.File
                }

                val messageTime = localTime.toString()
                // The attachment keeps the caller's name while the extras record the saved file's
                // own name, which can differ when the file came from a stream.
                val attachment = Message.Attachment(
                    mimeType = mimeType,
                    fileSize = size,
                    fileName = name,
                    filePath = fileLocal!!.absolutePath,
                    dimension = dimension,
                    contentType = mimeType,
                )
                val extras = Message.Extras(
                    path = fileLocal.absolutePath,
                    fileName = fileLocal.name,
                    fileSize = size,
                    duration = duration,
                    durationStr = durationText,
                    categoryType = if (isVoiceNote) AttachmentCategory.VoiceNote else AttachmentCategory.Attachment,
                )
                var isChunkUpload = false
                if (size >= sizeLimit) {
                    isChunkUpload = true
                }
                // The status update finishes on the main thread before the upload call starts.
                if (isChunkUpload) {
                    withContext(Dispatchers.Main) {
                        ShareFileUpdate(chatFragment).invokeSuspend()
                    }
                }
                chatViewModel.uploadAttachment(
                    sessionId,
                    chid,
                    departmentId,
                    null,
                    messageType,
                    messageTime,
                    attachment,
                    extras,
                    file = fileLocal,
                    chunkUpload = isChunkUpload
                )
            }
        }
    }
}
