package app.chat3

import android.text.TextUtils
import android.view.View
import app.coroutines.MainThreadScope
import app.livechat.Address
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

    /** The visitor's custom data (key to value), observed as a state. */
    class CustomDataStore {
        private val state = MutableStateFlow(HashMap<String, String>())

        fun put(key: String, value: String) {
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
        chatId ?: return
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
