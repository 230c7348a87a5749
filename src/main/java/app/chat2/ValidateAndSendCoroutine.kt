/*
 * Sends the composed text once the session check passes. It clears the draft, may swap in text
 * already stored on the chat, saves the chat, empties the input box, and then sends through
 * sendMessage or sendQuestion. messageText is a shared ref, so the caller sees any swapped-in
 * value.
 */
package app.chat2

import android.widget.Toast
import app.chat3.ChatPrefs
import app.chat3.ChatSession
import app.util.StreamUtils
import com.zoho.livechat.android.provider.ChatProvider
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatFragment.validateAndSendCoroutine(
    isDesktopSession: Ref.BooleanRef,
    chatModeCheck: Boolean,
    messageText: Ref.ObjectRef<String?>,
    errorMessage: Ref.ObjectRef<String?>
) {
    // A false flag shows errorMessage and returns before the draft, the input field or the chat
    // are touched.
    if (!isDesktopSession.element) {
        Toast.makeText(
            context,
            errorMessage.element,
            Toast.LENGTH_SHORT
        ).show()
        return
    }

    getSalesIQChat(this)?.draft = ""

    var isTextMessage = true
    var messageId: Long? = null

    // Text already stored on the chat is sent first and replaces the typed text
    if (chatModeCheck
        && ChatSession.isChatEnabled(ChatPrefs.getConversationMode())
        && StreamUtils.isNotEmpty(getSalesIQChat(this)?.text)
        && (getSalesIQChat(this)?.text?.length ?: 0) > 0
    ) {
        val chatMessage =
            buildStoredTextMessage(
                getSalesIQChat(this),
                messageText.element
            )

        if (chatMessage != null) {
            // The built message's id, passed through StreamUtils.orDefault with -1, is later
            // handed to sendMessage.
            messageId = StreamUtils.orDefault(chatMessage.messageId, -1L)
            getChatViewModel().syncState(chatMessage)
        }

        messageText.element = getSalesIQChat(this)?.text
        isTextMessage = false
    }

    // Saving the chat runs on the main thread, apart from the rest of this function.
    withContext(Dispatchers.Main) {
        ChatProvider.saveChat(getSalesIQChat(this@validateAndSendCoroutine))
    }

    chatViewHolder.etsiqchat.setText("")

    // Null text sends nothing. Chat mode picks sendMessage; otherwise sendQuestion gets only the
    // text, without the id or the text flag.
    messageText.element?.let { content ->
        if (chatModeCheck) sendMessage(
            content,
            isTextMessage,
            messageId
        )
        else sendQuestion(content)
    }
}
