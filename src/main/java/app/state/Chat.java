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
    private final int status;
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

    /** The row under the cursor. */
    public Chat(Cursor cursor) {
        conversationId = text(cursor, "CONVID");
        id = text(cursor, "CHATID");
        realChatId = text(cursor, "RCHATID");
        visitorId = text(cursor, "VISITORID");
        visitId = text(cursor, "VISITID");
        departmentId = text(cursor, "DEPTID");
        departmentName = text(cursor, "DEPTNAME");
        question = text(cursor, "QUESTION");
        status = cursor.getInt(cursor.getColumnIndexOrThrow("STATUS"));
        unreadCount = (int) number(cursor, "UNREAD_COUNT");
        lastMessageTime = number(cursor, "LMTIME");
        startTime = number(cursor, "START_TIME");
        queuePosition = (int) number(cursor, "QUEUEPOSITION");
        lastSequenceId = number(cursor, "LAST_SEQUENCE_ID");
        attender = text(cursor, "ATTENDER");
        attenderId = text(cursor, "ATTENDER_ID");
        bot = number(cursor, "ISBOTATTENDER") != 0;
        synced = text(cursor, "SYNC_TIME") != null;
        String last = text(cursor, "LASTMSG");
        lastMessage = last == null ? null : AppContextProvider.serializer().fromJson(last, Message.class);
    }

    /** A chat the visitor starts or the server announces: conversationId is its client key (CONVID), visitorId the server's conversation. */
    public Chat(String conversationId, String id, String visitorId, long lastMessageTime, int status) {
        this(id, visitorId, lastMessageTime, status);
        this.conversationId = conversationId;
    }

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
        values.put("STATUS", status);
        values.put("UNREAD_COUNT", unreadCount);
        values.put("LMTIME", lastMessageTime);
        values.put("START_TIME", startTime);
        if (waitingTimerStartTime != null) values.put("WAITING_TIMER_START_TIME", waitingTimerStartTime);
        if (queuePosition > 0) {
            values.put("SHOW_QUEUE", 1);
            values.put("QUEUEPOSITION", queuePosition);
        }
        values.put("LAST_SEQUENCE_ID", lastSequenceId);
        if (attender != null) values.put("ATTENDER", attender);
        if (attenderId != null) values.put("ATTENDER_ID", attenderId);
        values.put("ISBOTATTENDER", bot);
        if (lastMessage != null) values.put("LASTMSG", AppContextProvider.serializer().toJson(lastMessage));
        return values;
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

    public int getState() {
        return getStatus();
    }
}
