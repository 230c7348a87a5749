/*
 * Sends chat messages in the background and keeps a set of lazily built repositories that all wrap
 * one shared messages repository. Each repository is created on its first access, and that access
 * also builds the shared repository from the current application. sendMessage hands its arguments
 * to the chat repository inside the object's coroutine scope and returns before the send finishes.
 * The size-limit alert is shown only when there is a current activity to show it on.
 */
package p8

import com.zoho.livechat.android.provider.MobilistenInitProvider

import app.livechat.R
import app.livechat.SalesIQ

import dialogs.DialogUtils

import java.io.File

import chat.messages.data.MessagesRepositoryImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import app.chat.Message

import app.repository.ChatRepository
import o8.ChatListApi
import conversations.api.ConversationApi
import o8.ConversationSyncer
import app.repository.MessageApi
import app.repository.MessageSyncer
import o8.PresenceRepository
import app.repository.SyncRepository
import o8.ThreadRepository
import o8.DraftRepository
import o8.FileRepository
import o8.NotificationRepository
import o8.ReadStatusRepository
import o8.AttachmentRepository
import o8.SearchRepository
import o8.TypingRepository
import o8.UserRepository
import o8.ReactionRepository
import o8.ContactSyncer

internal object MessagesUtil {

    /**
     * Dispatchers.IO runs launched work off the caller's thread. SupervisorJob keeps one failed
     * child from cancelling the scope or the other sends launched in it.
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ── Repositories (all built on the shared messages repository) ──────────────

    private val syncRepository          by lazy { SyncRepository(messagesRepositoryImpl) }
    private val contactSyncer          by lazy { ContactSyncer(messagesRepositoryImpl) }
    private val attachmentRepository    by lazy { AttachmentRepository(messagesRepositoryImpl) }
    private val draftRepository         by lazy { DraftRepository(messagesRepositoryImpl) }
    private val fileRepository by lazy { FileRepository(messagesRepositoryImpl) }
    private val notificationRepository  by lazy { NotificationRepository(messagesRepositoryImpl) }
    private val readStatusRepository    by lazy { ReadStatusRepository(messagesRepositoryImpl) }
    /**
     * Lazy delegates resolve on first read, so the repositories above can refer to this one even
     * though it is declared after them. The !! throws if the provider has no application at that
     * first read.
     */
    private val messagesRepositoryImpl by lazy {
        MessagesRepositoryImpl.getInstance(MobilistenInitProvider.application()!!)
    }
    private val reactionRepository      by lazy { ReactionRepository(messagesRepositoryImpl) }
    private val messageSyncer          by lazy { MessageSyncer(messagesRepositoryImpl) }
    private val messageApi             by lazy { MessageApi(messagesRepositoryImpl) }
    private val chatRepository          by lazy { ChatRepository(messagesRepositoryImpl) }
    private val conversationApi         by lazy { ConversationApi(messagesRepositoryImpl) }
    private val threadRepository        by lazy { ThreadRepository(messagesRepositoryImpl) }
    private val searchRepository        by lazy { SearchRepository(messagesRepositoryImpl) }
    private val typingRepository        by lazy { TypingRepository(messagesRepositoryImpl) }
    private val presenceRepository      by lazy { PresenceRepository(messagesRepositoryImpl) }
    private val userRepository          by lazy { UserRepository(messagesRepositoryImpl) }
    private val chatListApi            by lazy { ChatListApi(messagesRepositoryImpl) }
    private val conversationSyncer     by lazy { ConversationSyncer(messagesRepositoryImpl) }

    // ── Send ────────────────────────────────────────────────────────────────────

    fun sendMessage(
        chatId: String,
        visitorId: String,
        messageId: String,
        acknowledgementKey: String,
        textMessage: String,
        type: Message.MessageType,
        status: Message.MessageStatus,
        extras: Message.Extras,
        file: File?
    ) {
        // The caller gets no result or exception back, and several calls may run at the same time,
        // so sends are not guaranteed to finish in the order they were called.
        scope.launch {
            // A single file is wrapped as a one-element list, so a non-null file becomes
            // listOf(file), and a null file becomes a null list rather than an empty one.
            chatRepository.send(
                chatId,
                visitorId,
                messageId,
                acknowledgementKey,
                textMessage,
                type,
                status,
                extras,
                files = if (file != null) listOf(file) else null
            )
        }
    }

    /**
     * Shows a dialog with a single positive button.
     */
    private fun showSizeLimitAlert() {
        val manager = SalesIQ.getApplicationManager()

        // The manager or its current activity may be null, for example when no screen is showing;
        // in that case no alert appears and nothing else happens.
        val activity = if (manager != null) manager.currentActivity else null
        // The message text and the button label are both read from this activity's string
        // resources.
        if (activity != null) DialogUtils.showAlert(
            activity,
            activity.getString(R.string.upload_size_limit_exceeded),
            positiveButtonText = activity.getString(R.string.dialog_positive_button)
        )
    }
}
