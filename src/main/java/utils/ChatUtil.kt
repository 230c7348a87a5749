package utils

import android.widget.EditText
import app.chat3.ChatPrefs
import app.chat3.ChatSession
import app.state.Chat
import app.store.MessageStore
import com.zoho.livechat.android.provider.ChatProvider

/** The chat screen's rules for the chat: what it offers, what it asks first, and its draft. */
object ChatUtil {

    /**
     * Looks up a stored chat by its id; null when no stored chat has it.
     */
    fun getChat(chatId: String?): Chat? = ChatSession.getChat(chatId)

    fun getChatByConversationId(conversationId: String?): Chat? = ChatSession.getChat(conversationId)

    /** How many messages the screen shows at first. */
    fun getMessageLimit(): Int = 99

    fun getWaitingTime(): Int = ChatSession.getWaitingTime()

    /**
     * Read from the config data on every call; nothing is cached here.
     */
    private fun setting(key: String) = ChatSession.asBoolean(ChatSession.getConfigData()[key])

    /**
     * Attachments, file sharing and the camera all answer to the one "file_share" setting.
     */
    fun isAttachmentEnabled(): Boolean = setting("file_share")

    fun isFileSharingEnabled(): Boolean = setting("file_share")

    fun isCameraEnabled(): Boolean = setting("file_share")

    fun isConsentRequired(): Boolean = ChatSession.isConsentRequired()

    /** Whether the app's form comes before a new chat: a visitor form or a conversation form's question, fetched with fields. */
    fun isPreChatFormEnabled(): Boolean = (ChatPrefs.getVisitorForm() != null || ChatPrefs.getChatForm() != null)
        && !ChatSession.isVisitorFormEmpty(ChatPrefs.getVisitorForm()) && !ChatSession.isChatFormEmpty(ChatPrefs.getChatForm())

    /** Whether a chat id names no stored chat. */
    fun isChatSessionInvalid(chatId: String?): Boolean = chatId != null && ChatSession.getChat(chatId) == null

    /**
     * A null id is never invalid: only an id that no chat's visitorId matches counts.
     */
    fun isConversationInvalid(conversationId: String?): Boolean =
        conversationId != null && ChatSession.getAllChats().none { it.visitorId == conversationId }

    fun log(error: Throwable) = ChatSession.logException(error)

    /** Keeps the text typed in the box as the open chat's draft. */
    fun saveDraft(input: EditText) {
        // With no open chat, or an open id that names no stored chat, the text is dropped and
        // nothing is saved.
        val chat = ChatSession.getChat(MessageStore.activeChatId) ?: return
        chat.draft = input.text.toString()
        // The typed text replaces any earlier draft, even when the box is empty.
        ChatProvider.saveChat(chat)
    }
}
