package app.chat3

import android.text.TextUtils
import android.view.View
import app.coroutines.MainThreadScope
import app.livechat.Address
import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.livechat.SalesIQ
import com.zoho.livechat.android.provider.MobilistenInitProvider
import dialogs.DialogUtils
import conversation.data.ConversationsLocalDataSource
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.Hashtable
import java.util.Locale

/** What the host app hands the SDK for the visitor's next chats: launcher items, custom data, event listeners, email. */
object ChatQueueHelper {

    private var items: Array<out Settings.Item> = emptyArray()
    private val customDataStore = CustomDataStore()

    @JvmStatic
    fun setItems(items: Array<out Settings.Item>) {
        this.items = items
    }

    @JvmStatic
    fun getCustomDataStore(): CustomDataStore = customDataStore

    // The chat screen's dialogs, toasts and file types

    /** A builder of a dialog in the SDK's dialog theme. */
    @JvmStatic
    fun createAlertDialogBuilder(activity: Activity): AlertDialog.Builder = DialogUtils.createBuilder(activity)

    /** Shows the message in a dialog with one button. */
    @JvmStatic
    fun showAlertDialog(
        activity: Activity, message: String, positiveButtonText: String,
        positiveButtonListener: DialogInterface.OnClickListener? = null
    ) {
        // Without a listener, the button only dismisses the dialog.
        createAlertDialogBuilder(activity).setMessage(message)
            .setPositiveButton(positiveButtonText, positiveButtonListener ?: DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            .show()
    }

    /** Shows the text in a toast over the host's current activity (duration 1 is a long one). */
    @JvmStatic
    fun show(text: String, duration: Int) {
        // The current activity is preferred and the application context is the fallback. With
        // neither, no toast is shown.
        val context = SalesIQ.getApplicationManager()?.currentActivity ?: MobilistenInitProvider.getAppContext() ?: return
        Toast.makeText(context, text, duration).show()
    }

    /** Finds the MIME type of a file the visitor picks. */
    @JvmStatic
    val mimeTypeResolver = MimeTypeResolver()

    class MimeTypeResolver {
        fun getMimeType(uri: Uri?): String? {
            uri ?: return null
            // The content resolver's type comes first, for content URIs. Failing that, the type
            // comes from the extension in the URI text, e.g. ".../a.pdf" gives "application/pdf".
            // The result is null when neither knows it.
            return MobilistenInitProvider.getAppContext()?.contentResolver?.getType(uri)
                ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
        }
    }

    /** The visitor's custom data (key to value), observed as a state. */
    class CustomDataStore {
        private val state = MutableStateFlow(HashMap<String, String>())

        fun put(key: String, value: String) {
            // A new map is built each time because StateFlow only emits a value that is not equal
            // to the current one. Changing the map in place would tell no collector. Putting the
            // same key and value again emits nothing.
            state.value = HashMap(state.value).apply { put(key, value) }
        }

        fun getState(): StateFlow<HashMap<String, String>> = state
    }

    /** The host app's event listeners, in the order they were added. */
    object EventListeners {
        private val listeners = ArrayList<Address>()

        @JvmStatic
        fun getInstance() = this

        fun add(listener: Address) {
            // Duplicates by equals are skipped, so a listener added twice is held once.
            if (listener !in listeners) listeners.add(listener)
        }
    }

    /** The email address the host app gave for the visitor's chats. */
    object VisitorEmail {
        private var email: String? = null

        @JvmStatic
        fun getInstance() = this

        fun set(email: String) {
            this.email = email
        }

        fun get(): String? = email
    }

    /**
     * A queue update of the chat (module chat_queue): its place in the queue ("current_position") and the expected
     * wait ("average_response_time", ms) go to its row, once the event's own row update is done.
     */
    @JvmStatic
    fun handleQueue(chatId: String?, data: Hashtable<String, Any?>) {
        // Without a chat id nothing is updated. A missing position or time is stored as 0, through
        // asLong.
        chatId ?: return
        // The update is launched, not awaited, so handleQueue returns before the row changes.
        MainThreadScope.scope().launch {
            ConversationsLocalDataSource.getInstance().updateChatQueueDetails(
                chatId, ChatSession.asLong(data["current_position"]), ChatSession.asLong(data["average_response_time"])
            )
        }
    }

    // The chat rows (app/chat/view)

    /** Whether the device's language is written right to left. */
    @JvmStatic
    fun isRtl(): Boolean = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
}
