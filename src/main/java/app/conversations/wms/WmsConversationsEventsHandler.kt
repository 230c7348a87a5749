package app.conversations.wms

import android.app.Application
import android.content.ContentValues
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.chat.ChatRepository
import app.chat2.ChatPrefs
import app.chat3.ChatQueueHelper
import app.chat3.ChatSession
import app.extensions.isNotNull
import app.extensions.toIntOrZero
import app.extensions.toLongOrDefault
import app.state.Chat
import app.sync.SyncLocks
import app.utils.CloneUtils
import app.utils.TimeUtils
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.ChatProvider
import java.util.ArrayList
import java.util.Hashtable
import kotlinx.coroutines.sync.withLock

class WmsConversationsEventsHandler {

    private val chatRepository = get<ChatRepository>()

    private val application: Application? = get()

    suspend fun onNewChat(data: Hashtable<String, Any?>?) = handleEvent<Unit> {
        // Conversation updates are applied one event at a time
        SyncLocks.Conversations.mutex.withLock {
            data?.let { data ->
                val conversationId = data["chid"]?.toString()
                // A missing or unparsable intime falls back to 0.
                val lastModifiedAt = data["intime"].toLongOrDefault(0L)
                val lastUserQuestion = data["question"]?.toString()
                val chatStatusObj = data["chat_status"] as? Hashtable<*, *>
                val status = chatStatusObj?.get("state").toIntOrZero()
                val departmentId = data["department_id"]?.toString()
                val visitorId = data["visit_id"]?.toString()
                val realConversationId = data["wms_chat_id"]?.toString()
                val tempId = data["conversation_id"]?.toString()
                val tempId2 = data["ack_key"]?.toString()

                val contentValues = ContentValues()
                val session = ChatSession.getChat(tempId2)

                // A session known under the ack key is updated in place; otherwise the event
                // creates or replaces a chat record.
                if (session != null && conversationId.isNotNull()) {
                    contentValues.put("DEPTID", departmentId)
                    contentValues.put("VISITID", visitorId)
                    // A session in status 2 keeps its stored ids and status; only the department
                    // and visit fields are refreshed.
                    if (session.getStatus() != 2) {
                        contentValues.put("CHATID", conversationId)
                        contentValues.put("RCHATID", realConversationId)
                        contentValues.put("VISITORID", tempId)
                        contentValues.put("STATUS", status)
                    }

                    // A chat_queue module, or a queue_type of chat, means the visitor is queued
                    // and the queue helper takes over.
                    if (data["module"].toString().equals("chat_queue", true) || (data.containsKey(
                            "queue_type"
                        ) && with(data["queue_type"].toString()) { equals("chat", true) })
                    ) {
                        ChatQueueHelper.handleQueue(conversationId, data)
                    } else if (data["module"].toString().equals("addvisitor", true) && ChatSession.getWaitingTime() > 0) {
                        contentValues.put(
                            "WAITING_TIMER_START_TIME",
                            TimeUtils.getServerTime()
                        )
                    }

                    // The row is matched by CONVID equal to the ack key, so the temporary record
                    // takes on the server's ids.
                    application?.contentResolver?.update(
                        ChatContract.ConversationsContract.CONTENT_URI,
                        contentValues,
                        "CONVID=?",
                        arrayOf<String?>(tempId2))
                    // The temp_chid preference is switched to the real id only while the session
                    // status is not 2, matching the guard on the id fields above.
                    if (session.getStatus() != 2 && realConversationId != null) {
                        ChatPrefs.replaceValue("temp_chid", conversationId, realConversationId)
                    }

                    if (ChatSession.isConversationsRefreshEnabled() && ChatSession.hasConversationsListener()) {
                        ChatSession.refreshConversations()
                    }
                    queueMessages(conversationId, realConversationId = realConversationId)
                } else {
                    // With an ack key the chat is built around it as the conversation key; without
                    // one the chid becomes the key.
                    val chat = if (!tempId2.isNullOrEmpty()) Chat(
                        tempId2,
                        conversationId,
                        tempId,
                        lastModifiedAt,
                        status
                    ) else Chat(conversationId, tempId, lastModifiedAt, status)
                    chat.setRealChatId(realConversationId)
                    chat.setVisitId(visitorId)
                    chat.setQuestion(lastUserQuestion)
                    chat.setStartTime(TimeUtils.getServerTime().toLong())
                    if (data["module"].toString().equals("chat_queue", true) || (data.containsKey(
                            "queue_type"
                        ) && with(data["queue_type"].toString()) { equals("chat", true) })
                    ) {
                        // A queued chat is stored early with its queue details only when it has a
                        // position above zero; it is stored again below either way.
                        if (data["current_position"].toIntOrZero() > 0) {
                            chat.setQueueDetails(data)
                            ChatProvider.insertOrUpdate(chat)
                        }
                    } else if (data["module"].toString().equals("addvisitor", true) && ChatSession.getWaitingTime() > 0) {
                        chat.setWaitingTimerStartTime(TimeUtils.getServerTime().toLong())
                    }
                    ChatProvider.insertOrUpdate(chat)
                    if (ChatSession.isConversationsRefreshEnabled() && ChatSession.hasConversationsListener()) {
                        ChatSession.refreshConversations()
                    }
                    // Messages are synced only when the stored chat is not yet marked synced.
                    queueMessages(conversationId, shouldSync = !chat.isSynced())
                    ChatSession.onChatAdded()
                }
            }
        }
    }

    suspend fun onWmsTextMessage(data: Hashtable<String, Any>) = handleEvent<Unit> {
        // Conversation updates are applied one event at a time
        SyncLocks.Conversations.mutex.withLock {
            val sender = data["sender"]?.toString()
            val conversationId = data["chid"]?.toString()
            // Messages from anyone but this visitor go through the normal incoming path.
            if (!ChatSession.isVisitor(sender)) {
                // A message from the other side ends its typing indicator
                val intent = Intent("receivelivechat")
                intent.putExtra("message", "ontyping")
                intent.putExtra("typing", false)
                application?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
                handleMessage(data)
            } else if (!data.containsKey("msglist")) {
                if (conversationId != null) {
                    handleVisitorMessage(data, conversationId)
                }
            } else {
                val messageId = data["msgid"]?.toString()
                // Without a stored copy of the message, the whole list is saved instead of handled one by one
                val isMessageMissing = if (!messageId.isNullOrEmpty() && conversationId.isNotNull()) {
                    chatRepository.getMessage(null, null, conversationId, messageId).data == null
                } else {
                    true
                }
                val messageList = data["msglist"] as? ArrayList<*>
                val messages = ArrayList<Hashtable<String, Any?>>()
                if (messageList.isNotNull()) {
                    for (index in 0 until messageList.size) {
                        val item = messageList[index] as Hashtable<String, Any>
                        // Each list item is written into a copy of the whole event, so fields
                        // outside the list (sender, chid and so on) carry over to every message.
                        val message = CloneUtils.clone(data) as Hashtable<String, Any?>
                        message["meta"] = item["meta"]
                        message["msg"] = item["msg"]
                        message["mtype"] = item["mtype"]
                        message["time"] = item["time"]
                        message["msgid"] = item["msgid"]
                        message["msguid"] = item["msguid"]
                        if (isMessageMissing) {
                            if (conversationId != null) {
                                messages.add(message)
                            }
                        } else {
                            // Only types 12 and 20 are dispatched here; items of any other type
                            // are skipped when the message is already stored.
                            val messageType = item["mtype"].toIntOrZero()
                            if (messageType == 12) {
                                handleMessage(message)
                            } else if (messageType == 20) {
                                handleEventMessage(message)
                            }
                        }
                    }
                    // When the message is already stored, nothing is added to the list, so this
                    // call receives an empty list.
                    saveMessages(messages, conversationId)
                }
            }
        }
    }

}
