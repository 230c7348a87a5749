package app.chat2

import androidx.lifecycle.MutableLiveData
import app.chat.AttachmentCategory
import app.chat.Message.Attachment
import app.chat.ChatMessageItem
import app.chat.Message.Extras
import app.chat.Message
import app.chat.Message.MessageType
import app.chat3.ChatSession
import app.chat3.FileNameResolver
import app.livechat.StringIds
import app.util.StreamUtils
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
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.Message.Meta
import app.chat.Message.MessageStatus
import app.chat.Message.RespondedMessage
import app.chat3.ChatPrefs
import app.chat3.DepartmentUtils
import app.conversations.ConversationsUtil
import app.context.AppContextProvider
import app.mappers.toMessage
import app.mappers.toMessages
import app.remote.CommonRemoteDataSource
import app.state.Chat
import chat.visitor.api.VisitorConversationApi
import com.google.gson.JsonObject
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.Contracts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import messageslocal.ChatRepository as LocalMessages
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import visitor.VisitorInfo

class ChatViewModel : ViewModel() {

  // With a time given, each message is delayed by its own time (in seconds) or this one;
  // without one, the messages are synced right away.
  private suspend fun syncMessagesAsync(delaySeconds: Long?, messages: List<Message>) {
    delaySeconds?.let {
      // All messages are synced in one call before any delay runs; the per-message status updates
      // and waits below happen afterwards, one message at a time.
      messageSyncer().syncMessages(messages, true)
      messages.forEach { message ->
        messageApi().updateMessageStatus(message.chatId, message.messageId, true)
        val time = message.meta?.delaySeconds ?: it
        // delaySeconds is in seconds and delay takes milliseconds, so a value of 3 waits 3000 ms;
        // the message's own value wins over delaySeconds.
        delay(time * 1000)
        messageApi().resetMessageStatus(message.chatId, message.messageId)
      }
    } ?: messages.forEach {
      syncRepository().syncMessage(it)
    }
  }

  object MessagesRepositoryProvider : () -> MessagesRepositoryImpl {
    override fun invoke(): MessagesRepositoryImpl {
      val context = MobilistenInitProvider.application()
      // Throws if no context is available yet; the same holds for the other two providers.
      return MessagesRepositoryImpl.getInstance(context!!)
    }
  }

  object LocalStorageProvider : () -> LocalStorage {
    override fun invoke(): LocalStorage {
      val context = MobilistenInitProvider.application()
      return LocalStorage.getInstance(context!!)
    }
  }

  object ConversationsRepositoryProvider : () -> ConversationsRepository {
    override fun invoke(): ConversationsRepository {
      val context = MobilistenInitProvider.application()
      return ConversationsRepository.getOrCreate(context!!)
    }
  }

  inner class LastOperatorMessageNotifier(
    private val callback: (Message) -> Unit,
    private val message: Message
  ) : Runnable {
    override fun run() {
      callback(message)
    }
  }

  inner class LoadMessagesCollector : Function1<List<Message>, Unit> {
    override fun invoke(messages: List<Message>) {
      messagesState.value = messages
    }
  }

  inner class TransferProgressCollector : Function1<List<ChatMessageItem>, Unit> {
    override fun invoke(messages: List<ChatMessageItem>) {
      progressState.value = messages
    }
  }

  private inner class LoadMessagesListNotifier(
    private val messages: List<Message>,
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
      val appLogFileName = MobilistenInitProvider.application()?.getString(StringIds.appLogsFileName) ?: "app_logs.txt"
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

  private fun messagesLiveData(): MutableLiveData<List<Message>> {
    return MutableLiveData()
  }

  private fun syncRepository(): SyncRepository {
    return SyncRepository()
  }

  private fun messageSyncer(): MessageSyncer {
    return MessageSyncer()
  }

  fun getMessagesCallback(): ((List<Message>) -> Unit)? {
    return messagesCallback
  }

  private fun messageApi(): MessageApi {
    return MessageApi()
  }

  private fun createLogFile(sb: StringBuilder, name: String): File {
    return FileNameResolver.getFile(name).apply { writeText(sb.toString()) }
  }

  private fun chatRepository(): ChatRepository {
    return ChatRepository()
  }


  // The chat screen's state, kept across the screen's re-creation: the messages of the chat on screen, as the message
  // store holds them, and the calls that change them locally and on the server.

  private val repository: MessagesRepositoryImpl
    get() = MessagesRepositoryImpl.getInstance(MobilistenInitProvider.application())

  private val localMessages by lazy { LocalMessages() }

  private var messagesCallback: ((List<Message>) -> Unit)? = null

  /** The changes to the store and the server's chat calls, run one after another in the order they were asked for. */
  private val writes = Channel<suspend () -> Unit>(Channel.UNLIMITED)

  init {
    viewModelScope.launch(Dispatchers.IO) { for (write in writes) runCatching { write() }.onFailure { ChatSession.logThrowable(it) } }
  }

  private fun write(block: suspend () -> Unit) {
    writes.trySend(block)
  }

  /** The messages of the chat on screen, oldest first; null until a chat is chosen. */
  val messagesState = MutableStateFlow<List<Message>?>(null)

  val messages: StateFlow<List<Message>?>
    get() = messagesState

  /** Whether a bot answers the chat, whether its department can take chats now, and whether a sync runs. */
  data class SyncState(val isBot: Boolean? = null, val canAcceptChat: Boolean = true, val isSyncing: Boolean? = false)

  val syncState = MutableStateFlow(SyncState())

  /** The messages the screen stored for the operator's side of the chat (its question, replies) as they are stored. */
  val operatorMessagesState: Flow<Message>
    get() = storedMessages

  private val storedMessages = MutableSharedFlow<Message>(extraBufferCapacity = 16)

  /**
   * Whether the server may hold older messages of the chat than those stored (they load when the list is scrolled up):
   * so until a load of older ones finds no more.
   */
  data class TranscriptState(val isActive: Boolean = true)

  val transcriptState = MutableStateFlow(TranscriptState())

  /** Where a load puts the list: at its newest message. */
  enum class LoadPosition { Bottom, Top }

  /** A load of the chat's messages: the first one, or older ones. */
  enum class LoadType { FirstLoad, LoadMore }

  /** The transfer progress of the files of the chat on screen (message id and per cent), as it changes. */
  val progressState = MutableStateFlow<List<ChatMessageItem>>(emptyList())

  private var observedKey: String? = null
  private var observedChatId: String? = null
  private var observer: Job? = null

  /** Told the chat's messages, newest first (the list's order on screen), each time they change. */
  fun setMessagesCallback(callback: (List<Message>) -> Unit) {
    messagesCallback = callback
  }

  /** Shows the messages of the chat started under the key (all its chat ids), or of the chat id when it has no key. */
  fun updateChatId(key: String?, chatId: String) {
    if (key == observedKey && chatId == observedChatId && observer != null) return
    observedKey = key
    observedChatId = chatId
    transcriptState.value = TranscriptState()
    observer?.cancel()
    observer = viewModelScope.launch {
      launch { repository.observeProgress(chatId).data?.collect { progressState.value = it } }
      localMessages.observeMessages(key, if (key == null) chatId else null).data?.collectLatest { entities ->
        val list = entities.toMessages(MobilistenInitProvider.application(), AppContextProvider.serializer())
        messagesState.value = list
        messagesCallback?.invoke(list.sortedWith(TimestampComparator()))
      }
    }
  }

  fun loadChatIfChanged(key: String?, chatId: String) = updateChatId(key, chatId)

  /** Shows the chat's messages and brings its newest ones from the server (visitorId is its server conversation). */
  fun loadMessages(
    visitorId: String?, key: String?, chatId: String, question: String?, withSmartAction: Boolean = false,
    isFirstLoad: Boolean = true, viewType: LoadPosition = LoadPosition.Bottom
  ) {
    updateChatId(key, chatId)
    syncChat(visitorId, chatId)
  }

  /** Brings the chat's messages older than fromTime from the server. */
  fun loadMessages(
    key: String?, remoteChatId: String?, chatId: String, lastMessageKey: String?, fromTime: Long?, isClosed: Boolean,
    loadType: LoadType
  ) {
    val conversation = ChatSession.getChat(chatId)?.visitorId ?: return
    sync(key, conversation, chatId, toTime = fromTime, fromBottom = false)
  }

  /** Brings the chat's newest messages from the server. */
  fun syncChat(visitorId: String?, chatId: String) {
    val conversation = visitorId ?: ChatSession.getChat(chatId)?.visitorId ?: return
    sync(ChatSession.getChat(chatId)?.conversationId, conversation, chatId, toTime = null, fromBottom = true)
  }

  fun syncMessages(chatId: String, visitId: String) = syncChat(null, chatId)

  /** Brings the messages older than the oldest shown from the server, when the list is scrolled to its top. */
  fun updateChatSession(
    sessionId: String?, departmentId: String?, chatId: String, visitorId: String?, lastMessageTime: Long?,
    prechat: Boolean, isChatEnded: Boolean
  ) {
    if (syncState.value.isSyncing == true) return
    val oldest = messagesState.value?.filter { it.serverTime > 0 }?.minOfOrNull { it.serverTime } ?: return
    val chat = ChatSession.getChat(chatId) ?: return
    sync(chat.conversationId, visitorId ?: chat.visitorId ?: return, chatId, toTime = oldest, fromBottom = false)
  }

  private fun sync(key: String?, conversationId: String, chatId: String, toTime: Long?, fromBottom: Boolean) {
    syncState.value = syncState.value.copy(isSyncing = true)
    viewModelScope.launch(Dispatchers.IO) {
      val result = repository.syncMessages(key, conversationId, chatId, conversationId, null, toTime, false, fromBottom, false)
      if (!fromBottom) transcriptState.value = TranscriptState(result.data?.hasMore == true)
      val chat = ChatSession.getChat(chatId)
      syncState.value = SyncState(chat?.isBot, canAcceptChat(chat), false)
    }
  }

  private fun canAcceptChat(chat: Chat?): Boolean =
    chat?.departmentId?.let { DepartmentUtils.getDepartmentById(it) }?.canAcceptChat() ?: true

  private fun store(message: Message?, syncTime: Long? = null) {
    message ?: return
    val save: suspend () -> Unit = {
      repository.syncMessage(message, syncTime, false)
      storedMessages.tryEmit(message)
    }
    // A message shown as typing first waits its time: it does not hold up the changes after it.
    if (syncTime == null) write(save) else viewModelScope.launch(Dispatchers.IO) { save() }
  }

  /** Stores a message of the chat on screen, as it is. */
  fun addMessage(message: Message) = store(message)

  fun insertMessage(message: Message?) = store(message)

  fun saveMessage(message: Message?) = store(message)

  fun prepareMessage(message: Message) = store(message)

  fun syncState(message: Message) = store(message)

  fun operatorMessagesState(message: Message) = store(message)

  fun postMessage(message: Message?) = store(message)

  /** Stores a message of the other side, shown as typing for delay milliseconds first. */
  fun postMessage(message: Message?, delay: Long) = store(message, delay)

  /** Stores messages of the other side, each shown as typing for delaySeconds (or its own delay) first. */
  fun postMessages(messages: List<Message>, delaySeconds: Long) {
    viewModelScope.launch(Dispatchers.IO) { syncMessagesAsync(delaySeconds, messages) }
  }

  fun deleteMessage(chatId: String, messageId: String) {
    write { repository.deleteMessage(chatId, messageId) }
  }

  fun deleteMessages(chatId: String, type: MessageType) {
    write { repository.clearMessagesOfType(chatId, type) }
  }

  fun deleteMessageByType(chatId: String, type: MessageType) = deleteMessages(chatId, type)

  fun removeMessagesByType(chatId: String, type: MessageType) = deleteMessages(chatId, type)

  /** Deletes the chat's questions whose status is the given one (its ordinal: 0 for those never sent). */
  fun deleteQuestion(chatId: String, status: Int) {
    runBlocking(Dispatchers.IO) { localMessages.deleteMessages(chatId, MessageType.Question, MessageStatus.values()[status]) }
  }

  fun updateMessageStatus(chatId: String, messageId: String, status: MessageStatus) {
    write { repository.updateMessageStatus(chatId, messageId, status) }
  }

  fun updateMessageSeen(chatId: String, messageId: String, isRead: Boolean?) {
    write { repository.setMessageReadStatus(chatId, messageId, isRead) }
  }

  /** Tells the server the visitor has seen the message (its id on the server) of the conversation. */
  fun readMessage(conversationId: String, messageId: String) {
    write { repository.readMessage(conversationId, messageId) }
  }

  /** The last message stored under the key, to the callback on the main thread. */
  fun fetchLastMessage(key: String, callback: (Message?) -> Unit) {
    viewModelScope.launch {
      callback(withContext(Dispatchers.IO) { repository.getLastMessage(key, null, null).data })
    }
  }

  fun getFirstMessage(key: String?, chatId: String): Message? =
    runBlocking(Dispatchers.IO) { repository.getMessage(chatId, "", Message.ScrollPosition.Top).data }

  fun getLastMessage(key: String?, chatId: String): Message? =
    runBlocking(Dispatchers.IO) { repository.getLastMessage(key, chatId, null).data }

  fun getLastMessage(chatId: String): Message? = getLastMessage(null, chatId)

  fun getMessage(chatId: String): Message? = getLastMessage(chatId)

  /** The chat's question: the visitor's first message, which starts the chat. */
  fun getQuestionMessage(chatId: String): Message? = runBlocking(Dispatchers.IO) {
    localMessages.getMessagesByTypes(chatId, null, listOf(MessageType.Question)).firstOrNull()
      ?.toMessage(MobilistenInitProvider.application(), AppContextProvider.serializer())
  }

  /** The chat's messages stored under a placeholder id move to the chat's real id. */
  fun replaceChatId(oldChatId: String?, placeholder: String) {
    val chat = ChatSession.getChat(placeholder) ?: return
    runBlocking(Dispatchers.IO) { localMessages.moveMessages(oldChatId ?: placeholder, chat.conversationId, chat.id, chat.visitorId) }
  }

  /** Sends the failed message again; the callback hears whether it was a large file. */
  fun retrySendingMessage(chatId: String, messageId: String, callback: (Boolean) -> Unit) {
    viewModelScope.launch {
      val large = withContext(Dispatchers.IO) { repository.retrySendingMessage(chatId, messageId).data == true }
      callback(large)
    }
  }

  /** Sends the visitor's message of the chat to its server conversation (visitorId); the store follows its status. */
  fun sendChatMessage(
    visitorId: String?, chatId: String, remoteChatId: String, messageId: String, content: String?,
    messageType: MessageType, attachment: Attachment?, meta: Meta?, respondedMessage: RespondedMessage?
  ) {
    val conversation = visitorId ?: return
    write {
      repository.sendMessage(
        ChatSession.getChat(chatId)?.conversationId, chatId, conversation, messageId, content, messageType, attachment,
        null, respondedMessage, null, false
      )
    }
  }

  /** Sends the app's log lines as a file message of the chat. */
  fun sendMessageWithAttachment(chatId: String, chatUid: String?, visitorId: String, logs: ArrayList<String>) {
    write { sendLog(logs, chatId, chatUid ?: chatId, visitorId) }
  }

  /** Sends a file of the chat (its server conversation is the chat's); the store follows its upload. */
  fun uploadAttachment(
    sessionId: String?, chatId: String, departmentId: String, respondedMessage: RespondedMessage?,
    messageType: MessageType, messageTime: String, attachment: Attachment, extras: Extras, file: File?, chunkUpload: Boolean
  ) {
    val chat = ChatSession.getChat(chatId) ?: return
    val conversation = chat.visitorId ?: return
    // In its turn among the writes, as a job of its own that is kept where the row's cancel finds it (as a retry's is).
    write {
      coroutineScope {
        launch {
          ChatPrefs.uploadJobs["${chatId}_$messageTime"] = coroutineContext.job
          repository.sendMessage(
            chat.conversationId, chatId, conversation, messageTime, null, messageType, attachment, extras, respondedMessage,
            file?.let { listOf(it) }, false
          )
        }
      }
    }
  }

  /** Sends a debug log to the server: its subject is the pairs given. */
  fun logDebugInfo(vararg info: Pair<String, String?>) {
    val screenName = ChatSession.getScreenName() ?: return
    val pairs = info.filter { it.second != null }.map { it.first to it.second!! }.toTypedArray()
    write { CommonRemoteDataSource.getInstance().logDebugInfo(screenName, *pairs) }
  }

  /**
   * Starts the chat on the server: its question (title) goes to the department under the chat's key. The chat and its
   * messages then go by the server's chat id, and the question is marked sent; a refused start marks it failed.
   */
  fun startNewConversation(
    key: String?, chatId: String, departmentId: String, status: Int, queuePosition: Int, title: String?, isRead: Boolean
  ) {
    write {
      val screenName = ChatSession.getScreenName()
      val question = localMessages.getMessagesByTypes(chatId, null, listOf(MessageType.Question)).firstOrNull()
      val body = JsonObject().apply {
        addProperty("question", title)
        addProperty("department_id", departmentId)
        key?.let { addProperty("acknowledgement_key", it) }
        question?.let { addProperty("client_message_id", it.messageId) }
      }.toString().toRequestBody("application/json".toMediaType())
      val started = runCatching {
        AppContextProvider.getApiClient().create(VisitorConversationApi::class.java)
          .startConversation(screenName, body).takeIf { it.isSuccessful }?.body()?.data
      }.getOrNull()
      if (started?.id == null || started.chatId == null) {
        question?.let { repository.updateMessageStatus(chatId, it.messageId, MessageStatus.Failure) }
        return@write
      }
      val chat = (key?.let { ChatSession.getChat(it) } ?: ChatSession.getChat(chatId)) ?: return@write
      ChatProvider.startChat(chat, started.chatId, started.id, if (status == 1 || status == 5) status else 1)
      localMessages.moveMessages(chatId, key, started.chatId, started.id)
      question?.let { repository.updateMessageStatus(started.chatId, it.messageId, MessageStatus.Sent) }
      if (key == observedKey) observedChatId = started.chatId
      withContext(Dispatchers.Main) { ConversationsUtil.getListener()?.run() }
    }
  }

  /** Opens the started chat while its department is not free: the visitor joins its conversation on the server. */
  fun startChat(chatId: String, key: String?, visitorId: String, question: String?, values: ChatPrefs.Values?) {
    ConversationsUtil.join(chatId, visitorId)
  }
}
