package app.chat2

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.chat.Message2
import app.chat3.ChatQueueHelper
import app.chat3.ChatSession
import app.chat3.ChatUtils
import app.chat3.FileNameResolver
import app.chat3.PermissionHelper
import app.livechat.SalesIQ
import app.livechat.StringIds
import app.log.LogOptionsDialog
import app.util.TimeUtils
import app.util.isValid
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatFragment : Fragment() {

    /**
     * Orders messages newest first: the second argument's serverTime is compared against the
     * first's. compareValues treats a null serverTime, or a null message, as smaller than any
     * value, so those entries sort to the end.
     */
    class MessageTimeComparator : Comparator<Message2?> {
        override fun compare(first: Message2?, second: Message2?): Int {
            return compareValues(second?.serverTime, first?.serverTime)
        }
    }

    class LinkClickableSpan(private val url: String): ClickableSpan() {
        override fun onClick(textView: View) {
            ChatUtils.openLink(url)
        }

        /**
         * The link text is always drawn black and underlined, whatever colour the theme uses for
         * links.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.BLACK
            ds.isUnderlineText = true
        }
    }

    private suspend fun onActivityResultCoroutine(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // file picked from the chooser
            0 -> if (resultCode == Activity.RESULT_OK) {

                withContext(Dispatchers.IO) {

                    val uri = data?.data
                    val mimeType = ChatQueueHelper.mimeTypeResolver.getMimeType(uri)
                    val fileName = FileNameResolver.getFileName(uri)

                    try {
                        // A null uri gives a size of 0, and 0 fails the size check below, so the
                        // picked file is never uploaded and the dialog path runs instead.
                        val size = if (uri != null) { getUriSize(uri) } else { 0L }
                        // uploads must be smaller than 50,000,000 bytes
                        if (size > 0 && size < 50000000L) {
                            // The stream is opened on the IO dispatcher, and the upload itself is
                            // started back on the main thread.
                            val stream = openInputStream(uri)

                            withContext(Dispatchers.Main) {
                                // The size is read from the uri a second time here rather than
                                // reusing the value already checked.
                                uploadAttachment(fileName, mimeType, stream, if (uri != null) { getUriSize(uri) } else { 0L })
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                setDialogListener { dialogInterface, button ->
                                    dialogInterface?.dismiss()
                                    onAttachmentDialogDismissed()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        ChatUtils.logError(e)
                    }
                }
            }

            // photo taken with the camera
            1 -> if (resultCode == Activity.RESULT_OK && ChatSession.cameraUri.isValid()) {

                // This notifies observers of the camera uri that the captured content has changed
                // before the file is read.
                activity?.contentResolver?.notifyChange(ChatSession.cameraUri, null)

                val file = withContext(Dispatchers.IO) {
                    // On API 24 and above the camera uri can't be read as a plain path, so the
                    // file is located in the cache by name. Below 24 the uri's path is used
                    // directly as a file.
                    if (Build.VERSION.SDK_INT >= 24) {
                        FileNameResolver.getCacheFile(FileNameResolver.getFileName(ChatSession.cameraUri))
                    } else {
                        ChatSession.cameraUri.path?.let { File(it) }
                    }
                }

                MediaScannerConnection.scanFile(context, arrayOf<String?>(file?.absolutePath), null, object : MediaScannerConnection.OnScanCompletedListener {
                    override fun onScanCompleted(filePath: String?, uri: Uri?) { }
                })

                try {
                    val mimeType = ChatQueueHelper.mimeTypeResolver.getMimeType(ChatSession.cameraUri)
                    val tempTime = TimeUtils.currentTime()
                    val fileName = file?.name

                    var f: File? = null
                    var tempSize: Long =  0

                    withContext(Dispatchers.IO) {
                        // The photo is copied under a name built from its own name and the capture
                        // time. The size of that copy, or 0 if there is no copy, decides whether
                        // it can be sent.
                        f = FileNameResolver.copyFile(file, FileNameResolver.buildUniqueName(fileName, tempTime))
                        tempSize = f?.length() ?: 0
                    }

                    // Camera photos use the same 50,000,000-byte limit as picked files. Here,
                    // though, a size of 0 still passes the check.
                    if (tempSize < 50000000L) {
                        val chat = salesIQChat

                        if (chat == null) {
                            setStatusMessage(getString(StringIds.shareFileQuestion))
                            updateChatState()
                        } else {
                            // For chat statuses 7 and 6, the file is not sent. The user is shown
                            // the share-file prompt instead, in the header or through a forwarded
                            // text update.
                            when (chat.status) {
                                7 -> {
                                    setHeaderText(getString(StringIds.shareFileQuestion))
                                    updateChatState()
                                }

                                6 -> {
                                    forwardTextUpdate(getString(StringIds.shareFileQuestion))
                                    updateChatState()
                                }

                                else -> {
                                    refreshMessages()
                                    sendFileMessage(file = f, mimeType = mimeType, fileSize = tempSize, fileName = fileName, messageTime = tempTime)
                                    // The early return skips the refreshMessages call below, which
                                    // has already run just before the send.
                                    return
                                }
                            }
                        }

                        refreshMessages()
                    } else {
                        // Oversized copies are deleted so they don't stay behind on disk.
                        f?.delete()

                        val activity = SalesIQ.applicationManager?.currentActivity
                        Toast.makeText(activity, StringIds.fileSizeLimitExceeded, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    ChatUtils.logError(e)
                }
            }

            // storage permission result
            301 -> {
                // Even after the result comes back, permission is checked again. The chooser is
                // opened with request code 0 so that its result comes back to the file-picked
                // branch.
                if (activity.isValid() && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "*/*"
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    try {
                        activity?.startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
                    }
                } else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    PermissionHelper.handlePermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
            }

            // camera permission result
            302 -> {
                if (activity.isValid() && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    openCamera()
                } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    PermissionHelper.handlePermissionDenied(Manifest.permission.CAMERA)
                }
            }
        }
    }

    private fun logRequestDialogCoroutine(
        logs: ArrayList<String>
    ) {

        val logOptionsDialog = LogOptionsDialog(
            activity,
            DialogInterface.OnClickListener { di, button ->
                when (button) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        val chat = salesIQChat

                        // An attachment is only sent when the chat has both a valid chat id and a
                        // valid visitor id, and that check is what makes the non-null assertions
                        // below hold.
                        if (chat?.chatId.isValid() && chat?.visitorId.isValid()) {
                            chatViewModel.sendMessageWithAttachment(
                                chat?.chatId!!,
                                chat?.chatUid,
                                chat?.visitorId!!,
                                logs
                            )
                        }
                    }

                    DialogInterface.BUTTON_NEGATIVE -> {
                    }

                    else -> return@OnClickListener
                }

                di.dismiss()
            }
        )
        logOptionsDialog.setItems(logs)
        logOptionsDialog.show()
    }

}
