package app.state;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Hashtable;

import app.chat.Message;
import app.chat3.ChatSession;
import app.context.AppContextProvider;

/** A conversation of the visitor, as stored in a row of SIQ_CONVERSATIONS, with its last message when known. */
public class Chat {
    private String conversationId;
    private final String id;
    private String realChatId;
    private String visitorId;
    private String visitId;
    private String departmentId;
    private String departmentName;
    private String question;
    private int status;
    private int unreadCount;
    private long lastMessageTime;
    private long startTime;
    private Long waitingTimerStartTime;
    private int queuePosition;
    private long lastSequenceId;
    private String attender;
    private String attenderId;
    private boolean bot;
    private boolean synced;
    private Message lastMessage;
    private String attenderEmail;
    private String attenderImage;
    private String draft;
    private long queueStartTime;
    private long queueEndTime;
    private long timerEndTime;
    private String pendingMessage;
    private String sessionId;
    private long lastModifiedTime;

    /** The row under the cursor. */
    public Chat(Cursor cursor) {
        // Every column below must be in the cursor, because getColumnIndexOrThrow throws on a
        // missing one. text gives null for SQL NULL and number gives 0.
        conversationId = text(cursor, "CONVID");
        id = text(cursor, "CHATID");
        realChatId = text(cursor, "RCHATID");
        visitorId = text(cursor, "VISITORID");
        visitId = text(cursor, "VISITID");
        departmentId = text(cursor, "DEPTID");
        departmentName = text(cursor, "DEPTNAME");
        question = text(cursor, "QUESTION");
        status = cursor.getInt(cursor.getColumnIndexOrThrow("STATUS"));
        // The stored long is cast to int.
        unreadCount = (int) number(cursor, "UNREAD_COUNT");
        lastMessageTime = number(cursor, "LMTIME");
        startTime = number(cursor, "START_TIME");
        queuePosition = (int) number(cursor, "QUEUEPOSITION");
        lastSequenceId = number(cursor, "LAST_SEQUENCE_ID");
        attender = text(cursor, "ATTENDER");
        attenderId = text(cursor, "ATTENDER_ID");
        // Any nonzero value means a bot, and NULL means not a bot.
        bot = number(cursor, "ISBOTATTENDER") != 0;
        // Only whether SYNC_TIME is set matters; its value is not kept.
        synced = text(cursor, "SYNC_TIME") != null;
        String last = text(cursor, "LASTMSG");
        // Parsed with the same serializer that toContentValues writes it with.
        lastMessage = last == null ? null : AppContextProvider.serializer().fromJson(last, Message.class);
        attenderEmail = text(cursor, "ATTENDER_EMAIL");
        attenderImage = text(cursor, "ATTENDER_IMGKEY");
        draft = text(cursor, "DRAFT");
        queueStartTime = number(cursor, "QUEUE_START_TIME");
        queueEndTime = number(cursor, "QUEUE_END_TIME");
        timerEndTime = number(cursor, "TIMER_END_TIME");
        // Kept nullable, unlike the other numbers, so an unset timer stays apart from 0 and
        // toContentValues can leave the column alone.
        int waiting = cursor.getColumnIndexOrThrow("WAITING_TIMER_START_TIME");
        waitingTimerStartTime = cursor.isNull(waiting) ? null : cursor.getLong(waiting);
    }

    /** A chat the visitor starts or the server announces: conversationId is its client key (CONVID), visitorId the server's conversation. */
    public Chat(String conversationId, String id, String visitorId, long lastMessageTime, int status) {
        // Fields not given here keep Java's defaults: 0, false or null.
        this(id, visitorId, lastMessageTime, status);
        this.conversationId = conversationId;
    }

    /**
     * conversationId stays null here, so toContentValues leaves CONVID as stored.
     */
    public Chat(String id, String visitorId, long lastMessageTime, int status) {
        this.id = id;
        this.visitorId = visitorId;
        this.lastMessageTime = lastMessageTime;
        this.status = status;
    }

    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static long number(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    /** The row's values, for ChatProvider.saveChat; columns the chat holds nothing for are left as they are. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        if (conversationId != null) values.put("CONVID", conversationId);
        values.put("CHATID", id);
        if (realChatId != null) values.put("RCHATID", realChatId);
        if (visitorId != null) values.put("VISITORID", visitorId);
        if (visitId != null) values.put("VISITID", visitId);
        if (departmentId != null) values.put("DEPTID", departmentId);
        if (departmentName != null) values.put("DEPTNAME", departmentName);
        if (question != null) values.put("QUESTION", question);
        // These four are written even at 0. A Chat from the short constructors therefore puts 0
        // into UNREAD_COUNT and START_TIME.
        values.put("STATUS", status);
        values.put("UNREAD_COUNT", unreadCount);
        values.put("LMTIME", lastMessageTime);
        values.put("START_TIME", startTime);
        if (waitingTimerStartTime != null) values.put("WAITING_TIMER_START_TIME", waitingTimerStartTime);
        // SHOW_QUEUE and QUEUEPOSITION are written only for a positive place, and 0 leaves both as
        // stored.
        if (queuePosition > 0) {
            values.put("SHOW_QUEUE", 1);
            values.put("QUEUEPOSITION", queuePosition);
        }
        // Written even at 0.
        values.put("LAST_SEQUENCE_ID", lastSequenceId);
        if (attender != null) values.put("ATTENDER", attender);
        if (attenderId != null) values.put("ATTENDER_ID", attenderId);
        // Written as false too, so a bot chat saved from a short constructor is stored as not a
        // bot.
        values.put("ISBOTATTENDER", bot);
        if (lastMessage != null) values.put("LASTMSG", AppContextProvider.serializer().toJson(lastMessage));
        if (attenderEmail != null) values.put("ATTENDER_EMAIL", attenderEmail);
        if (attenderImage != null) values.put("ATTENDER_IMGKEY", attenderImage);
        if (draft != null) values.put("DRAFT", draft);
        // Only a positive time is written. QUEUE_END_TIME, TIMER_END_TIME and SYNC_TIME are read
        // by the cursor constructor but never written here.
        if (queueStartTime > 0) values.put("QUEUE_START_TIME", queueStartTime);
        return values;
    }

    // The chat screen (ChatFragment) reads the chat under these names too.

    /** The chat id (column CHATID). */
    public String getChid() {
        return id;
    }

    /** The key the chat was started under on this device (column CONVID). */
    public String getConvID() {
        return conversationId;
    }

    /** The chat's key as its log and file messages name it: the key it was started under. */
    public String getChatUid() {
        return conversationId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** The conversation's state: the same value as getStatus. */
    public int getState() {
        return status;
    }

    public void setState(int state) {
        this.status = state;
    }

    /** The server's conversation (column VISITORID), which the server's chat calls (read, end, rate) name. */
    public String getRoomId() {
        return visitorId;
    }

    public String getReferenceId() {
        return visitorId;
    }

    /** The chat's id on the real-time connection (column RCHATID); null until an operator or bot takes it. */
    public String getRemoteChatId() {
        return realChatId;
    }

    public String getVisitId() {
        return visitId;
    }

    public String getDeptid() {
        return departmentId;
    }

    public void setDeptid(String departmentId) {
        this.departmentId = departmentId;
    }

    public String getAttenderName() {
        return attender;
    }

    public void setAttenderName(String attender) {
        this.attender = attender;
    }

    /** Who answers the chat: its attender, or while none is stored, the sender of its last message from the other side. */
    public String getAttenderId() {
        // The fallback applies only while no attender id is stored and the last message is not the
        // visitor's own.
        if (attenderId == null && lastMessage != null && !ChatSession.isVisitor(lastMessage.getSender())) return lastMessage.getSender();
        return attenderId;
    }

    public void setAttenderId(String attenderId) {
        this.attenderId = attenderId;
    }

    public void setAttenderEmail(String attenderEmail) {
        this.attenderEmail = attenderEmail;
    }

    public void setAttenderImage(String attenderImage) {
        this.attenderImage = attenderImage;
    }

    /** Who answers the chat is its agent: the agent's name and id are the attender's. */
    public String getAgentName() {
        return getAttenderName();
    }

    public String getAgentId() {
        return getAttenderId();
    }

    /** The visitor's server conversation that owns the chat's files. */
    public String getOwnerId() {
        return visitorId;
    }

    public void setAgentName(String name) {
        setAttenderName(name);
    }

    public void setAgentId(String id) {
        setAttenderId(id);
    }

    public void setAgentEmail(String email) {
        setAttenderEmail(email);
    }

    public void setAgentPhoto(String photo) {
        setAttenderImage(photo);
    }

    /** The agent's details: the chat keeps none beyond name, id, email and photo, so a given value only clears them. */
    public void setAgentInfo(String info) {
        // Only null or empty info changes anything: it sets the email to "", not null, so
        // toContentValues writes it. Any other value is ignored.
        if (info == null || info.isEmpty()) attenderEmail = "";
    }

    /** The text the visitor typed and has not sent (column DRAFT). */
    public String getDraft() {
        // Never null, unlike getText, which returns null when there is no draft.
        return draft == null ? "" : draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getText() {
        return draft;
    }

    /** Keeps the typed text as the chat's draft. */
    public void setMessage(String message) {
        this.draft = message;
    }

    /** The time of the chat's last change (column LMTIME). */
    public long getTime() {
        return lastMessageTime;
    }

    public void setTime(long time) {
        this.lastMessageTime = time;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public long getLastModifiedTime() {
        // Neither read from the cursor nor written to the row; only the setter sets it.
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    /** The message the visitor asked to start the chat with, while a department is picked for it. */
    public String getPendingMessage() {
        return pendingMessage;
    }

    public void setPendingMessage(String pendingMessage) {
        this.pendingMessage = pendingMessage;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        // Stored as a decimal string, so 42 becomes "42".
        this.sessionId = String.valueOf(sessionId);
    }

    public String getTitle() {
        return getQuestion();
    }

    public boolean isRead() {
        // Read exactly when the unread count is 0.
        return unreadCount == 0;
    }

    public int getQueuePosition() {
        return queuePosition;
    }

    /** Whether the chat waits in a department's queue. */
    public boolean isQueued() {
        return queuePosition > 0;
    }

    /** When the chat took its place in the queue (ms). */
    public long getQueueStartTime() {
        return queueStartTime;
    }

    public void setQueueStartTime(long queueStartTime) {
        this.queueStartTime = queueStartTime;
    }

    /** The expected wait of one place in the queue (seconds). */
    public long getQueueEndTime() {
        return queueEndTime;
    }

    public long getAverageWaitTime() {
        return queueEndTime;
    }

    /** When the visitor started waiting for an operator (ms); 0 when not waiting. */
    public long getWaitingStartTime() {
        // An unset timer gives 0.
        return waitingTimerStartTime == null ? 0 : waitingTimerStartTime;
    }

    /** How long the visitor waits for an operator before the chat is missed (seconds). */
    public long getWaitingDuration() {
        return ChatSession.getWaitingTime();
    }

    public long getChatStartTime() {
        return startTime;
    }

    /** 1 while the chat's end timer runs (its end, column TIMER_END_TIME, is still ahead), else 0. */
    public int getTimerState() {
        // Compared with the device clock in ms, so an end 1000 ms ahead gives 1 and any past end
        // gives 0.
        return timerEndTime > System.currentTimeMillis() ? 1 : 0;
    }

    public boolean isBotChat() {
        return bot;
    }

    public boolean isBotConversation() {
        return bot;
    }

    /** Whether the attender's name is hidden from the visitor: the server gives no such chats here. */
    public boolean isMasked() {
        return false;
    }

    /** The chat's number as the visitor sees it: its chat id. */
    public String getDisplayId() {
        return id;
    }

    /** The id of the chat's last message, from where older messages are loaded. */
    public String getLastMessageKey() {
        // Null while no last message is known.
        return lastMessage == null ? null : lastMessage.getId();
    }

    /** The visitor's name as the chat shows it. */
    public String getVisitorName() {
        return ChatSession.getDisplayName();
    }

    /** The chat id (column CHATID). */
    public String getId() {
        return id;
    }

    public String getChatId() {
        return id;
    }

    /** The key the chat was started under on this device (column CONVID). */
    public String getConversationId() {
        return conversationId;
    }

    /** The chat's id on the real-time connection (column RCHATID). */
    public String getRealChatId() {
        return realChatId;
    }

    public void setRealChatId(String realChatId) {
        this.realChatId = realChatId;
    }

    /** The server's conversation of the chat (column VISITORID). */
    public String getVisitorId() {
        return visitorId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    /** The visitor's first question; "" when none was stored. */
    public String getQuestion() {
        return question == null ? "" : question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    /** The conversation's state as the server gave it (column STATUS). */
    public int getStatus() {
        return status;
    }

    /** The messages the visitor has not read yet (column UNREAD_COUNT). */
    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /** The unread count, as the live events move it on. */
    public int getPosition() {
        return unreadCount;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setWaitingTimerStartTime(long waitingTimerStartTime) {
        this.waitingTimerStartTime = waitingTimerStartTime;
    }

    /** The place in the queue that a queue event ("current_position") gives. */
    public void setQueueDetails(Hashtable data) {
        // Only the place is set. SHOW_QUEUE follows in toContentValues, and only for a positive
        // place.
        queuePosition = ChatSession.asInt(data.get("current_position"));
    }

    public long getLastSequenceId() {
        return lastSequenceId;
    }

    public void setLastSequenceId(long lastSequenceId) {
        this.lastSequenceId = lastSequenceId;
    }

    /** The name of who answers the chat, an operator or a bot (column ATTENDER). */
    public String getDisplayName() {
        return attender;
    }

    /** The id that the attender's messages carry as their sender (column ATTENDER_ID). */
    public String getSenderName() {
        return attenderId;
    }

    /** Whether a bot answers the chat (column ISBOTATTENDER). */
    public boolean isBot() {
        return bot;
    }

    /** Whether the chat's messages were synced from the server (column SYNC_TIME). */
    public boolean isSynced() {
        return synced;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    // The chat rows (app/chat/view) read the status under these names

    public int getChatStatus() {
        return getStatus();
    }
}
