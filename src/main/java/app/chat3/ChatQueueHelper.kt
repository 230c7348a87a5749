package app.chat3

import app.livechat.Address
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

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
}
