package app.chat2

import androidx.lifecycle.MutableLiveData
import app.chat.AttachmentCategory
import app.chat.Message2.Attachment
import app.chat.ChatMessageItem
import app.chat.Message2.Extras
import app.chat.Message2
import app.chat.Message2.MessageType
import app.chat3.ChatSession
import app.chat3.FileNameResolver
import app.livechat.StringIds
import app.io.StreamUtils
import com.zoho.livechat.android.provider.MobilistenInitProvider
import conversations.data.ConversationsRepository
import app.storage.LocalStorage
import app.util.TimeUtils
import kotlinx.coroutines.delay
import chat.messages.data.MessagesRepositoryImpl
import app.repository.ChatRepository
import app.repository.MessageApi
import app.repository.MessageSyncer
import app.repository.SyncRepository
import java.io.File

class ChatViewModel {

  // With a time given, each message is delayed by its own time (in seconds) or this one;
  // without one, the messages are synced right away.
  private suspend fun syncMessagesAsync(timeWe: Long?, messages: List<Message2>) {
    timeWe?.let {
      // All messages are synced in one call before any delay runs; the per-message status updates
      // and waits below happen afterwards, one message at a time.
      messageSyncer().syncMessages(messages, true)
      messages.forEach { message ->
        getMessageRepositoryFlow().updateMessageStatus(message.chatId, message.messageId, true)
        val time = message.meta?.delaySeconds ?: it
        // delaySeconds is in seconds and delay takes milliseconds, so a value of 3 waits 3000 ms;
        // the message's own value wins over timeWe.
        delay(time * 1000)
        getMessageRepositoryFlow().resetMessageStatus(message.chatId, message.messageId)
      }
    } ?: messages.forEach {
      syncRepository().syncMessage(it)
    }
  }

  object MessagesRepositoryProvider : () -> MessagesRepositoryImpl {
    override fun invoke(): MessagesRepositoryImpl {
      val context = MobilistenInitProvider.o.a()
      // Throws if no context is available yet; the same holds for the other two providers.
      return MessagesRepositoryImpl.getInstance(context!!)
    }
  }

  object LocalStorageProvider : () -> LocalStorage {
    override fun invoke(): LocalStorage {
      val context = MobilistenInitProvider.o.a()
      return LocalStorage.getInstance(context!!)
    }
  }

  object ConversationsRepositoryProvider : () -> ConversationsRepository {
    override fun invoke(): ConversationsRepository {
      val context = MobilistenInitProvider.o.a()
      return ConversationsRepository.getOrCreate(context!!)
    }
  }

  inner class LastOperatorMessageNotifier(
    private val callback: (Message2) -> Unit,
    private val message: Message2
  ) : Runnable {
    override fun run() {
      callback(message)
    }
  }

  inner class LoadMessagesCollector : Function1<List<Message2>, Unit> {
    override fun invoke(messages: List<Message2>) {
      messagesLiveData().value = messages
    }
  }

  inner class TransferProgressCollector : Function1<List<ChatMessageItem>, Unit> {
    override fun invoke(messages: List<ChatMessageItem>) {
      transferProgressLiveData().value = messages
    }
  }

  private inner class LoadMessagesListNotifier(
    private val messages: List<Message2>,
  ) : Runnable {
    override fun run() {
      getMessagesCallback()?.invoke(messages)
    }
  }

  private suspend fun sendLog(
    logLines: ArrayList<String>,
    chatId: String,
    conversationId: String,
    visitorId: String
  ) {
    try {
      val messageTime = TimeUtils.getCurrentTime()
      val sb = StringBuilder()
      logLines.forEach { sb.append(it) }
      // Falls back to the fixed name when no context is available or the resource lookup returns
      // null.
      val appLogFileName = MobilistenInitProvider.o.a()?.getString(StringIds.appLogsFileName) ?: "app_logs.txt"
      val file = createLogFile(sb, FileNameResolver.resolveFileName(appLogFileName, messageTime))
      // Both checks are needed: an empty builder means no log lines, and the file must also exist
      // as a valid file before its length is read.
      if (sb.isNotEmpty() && StreamUtils.isValidFile(file)) {
        val fileSize = file.length()
        // A zero-length file is never sent, even when log lines were present.
        if (fileSize > 0L) {
          chatRepository().sendMessage(
            chatId = chatId,
            conversationId = conversationId,
            visitorId = visitorId,
            clientId = messageTime.toString(),
            messageType = MessageType.File,
            attachment = Attachment(
              content = "text/plain",
              fileName = appLogFileName,
              size = fileSize,
              type = "text/plain"
            ),
            extras = Extras(
              localFilePath = file.absolutePath,
              localFileName = file.name,
              localFileSize = fileSize,
              uploadFileType = AttachmentCategory.AppLogs
            ),
            files = listOf(file)
          )
        }
      }
    } catch (t: Throwable) {
      // Any failure, including file errors, is logged and swallowed, so the caller never sees an
      // exception.
      ChatSession.logThrowable(t)
    }
  }

  private fun transferProgressLiveData(): MutableLiveData<List<ChatMessageItem>> {
    return MutableLiveData()
  }

  private fun messagesLiveData(): MutableLiveData<List<Message2>> {
    return MutableLiveData()
  }

  private fun syncRepository(): SyncRepository {
    return SyncRepository()
  }

  private fun messageSyncer(): MessageSyncer {
    return MessageSyncer()
  }

  fun getMessagesCallback(): ((List<Message2>) -> Unit)? {
    return null
  }

  private fun getMessageRepositoryFlow(): MessageApi {
    return MessageApi()
  }

  private fun createLogFile(sb: StringBuilder, name: String): File {
    return File(name)
  }

  private fun chatRepository(): ChatRepository {
    return ChatRepository()
  }

}
