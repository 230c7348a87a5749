package com.zoho.livechat.android.provider

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import app.state.Article
import app.state.Chat

/**
 * The SDK's SQLite database: conversations, messages, articles and departments. SQL goes to it directly; rows
 * change through the ContentResolver (ChatContentProvider), so that observers of the content URIs hear of it.
 */
object ChatProvider {
    private const val NAME = "siq_chat.db"
    private const val VERSION = 1
    private var helper: SQLiteOpenHelper? = null

    private val TABLES = listOf(
        """CREATE TABLE IF NOT EXISTS SIQ_CONVERSATIONS (_id INTEGER PRIMARY KEY AUTOINCREMENT, CONVID TEXT, CHATID TEXT,
            RCHATID TEXT, VISITORID TEXT, VISITID TEXT, DEPTID TEXT, QUESTION TEXT, STATUS INTEGER DEFAULT 0,
            UNREAD_COUNT INTEGER DEFAULT 0, LMTIME INTEGER DEFAULT 0, ISBOTATTENDER INTEGER DEFAULT 0, ATTENDER TEXT,
            ATTENDER_EMAIL TEXT, ATTENDER_ID TEXT, ATTENDER_IMGKEY TEXT, LASTMSG TEXT, TIMER_START_TIME INTEGER,
            TIMER_END_TIME INTEGER, WAITING_TIMER_START_TIME INTEGER, SHOW_QUEUE INTEGER DEFAULT 0, QUEUEPOSITION INTEGER,
            QUEUE_START_TIME INTEGER, QUEUE_END_TIME INTEGER, DRAFT TEXT, SYNC_TIME INTEGER, VISITOR_FIELD_VALUE TEXT,
            DEPTNAME TEXT, START_TIME INTEGER, LAST_SEQUENCE_ID INTEGER)""",
        """CREATE TABLE IF NOT EXISTS SIQ_MESSAGES (_id INTEGER PRIMARY KEY AUTOINCREMENT, ACK_KEY TEXT, CONVID TEXT,
            CHATID TEXT NOT NULL, RCHATID TEXT, SEQUENCE_ID INTEGER, MSG_TYPE TEXT, STATUS INTEGER, MSGID TEXT NOT NULL,
            MSGUID TEXT, MESSAGE TEXT, SENDER TEXT, DNAME TEXT, ATTACHMENT TEXT, META TEXT, RESPONDED_MESSAGE TEXT,
            IS_BOT INTEGER DEFAULT 0, READ_STATUS INTEGER, IS_TYPING INTEGER, EXTRAS TEXT, SERVER_TIME INTEGER DEFAULT -1,
            CLIENT_TIME INTEGER DEFAULT -1, PREVIOUS_MESSAGE_TIME INTEGER DEFAULT -1, ATTACHMENT_ID TEXT,
            IS_PROACTIVE INTEGER DEFAULT 0, UNIQUE (CHATID, MSGID) ON CONFLICT REPLACE)""",
        """CREATE TABLE IF NOT EXISTS SIQ_ARTICLES (_id INTEGER PRIMARY KEY AUTOINCREMENT, ARTICLE_ID TEXT UNIQUE,
            CATEGORY_ID TEXT, CATEGORY_NAME TEXT, VISITORS_VIEWED INTEGER DEFAULT 0, LIKES INTEGER DEFAULT 0,
            DISLIKES INTEGER DEFAULT 0, DEPT_ID TEXT, CTIME INTEGER DEFAULT 0, MTIME INTEGER DEFAULT 0,
            ARTICLE_MESSAGE TEXT, RATED_TYPE INTEGER DEFAULT 0, ARTICLE_INFO TEXT, LATEST_AUTHOR TEXT)""",
        """CREATE TABLE IF NOT EXISTS SIQ_DEPARTMENTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, DEPTID TEXT, NAME TEXT)""",
        """CREATE TABLE IF NOT EXISTS SIQ_NOTIFICATIONS (_id INTEGER PRIMARY KEY AUTOINCREMENT, CHATID TEXT, UNIQUEID TEXT,
            SENDER TEXT, MESSAGE TEXT, SEQUENCE_ID INTEGER)"""
    )

    @Synchronized
    fun database(context: Context? = MobilistenInitProvider.getAppContext()): SQLiteDatabase {
        val open = helper ?: object : SQLiteOpenHelper(context!!.applicationContext, NAME, null, VERSION) {
            override fun onCreate(db: SQLiteDatabase) = TABLES.forEach { db.execSQL(it) }
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }.also { helper = it }
        return open.writableDatabase
    }

    @JvmOverloads
    fun rawQuery(sql: String, args: Array<String?>? = null): Cursor = database().rawQuery(sql, args)

    fun delete(resolver: ContentResolver?, uri: Uri, selection: String?, args: Array<String?>?): Int =
        resolver?.delete(uri, selection, args) ?: 0

    /** Stores an article, replacing the stored one with the same id; its rating (RATED_TYPE) stays. */
    fun saveArticle(resolver: ContentResolver, article: Article) {
        val values = article.toContentValues()
        val uri = Contracts.ArticlesContract.CONTENT_URI
        if (resolver.update(uri, values, "ARTICLE_ID = ?", arrayOf(article.articleId)) == 0) resolver.insert(uri, values)
    }

    /** Stores the chat's row: the row with its key (CONVID) or, without one, its chat id is updated, else a row is added. */
    fun saveChat(chat: Chat?) {
        chat ?: return
        val resolver = MobilistenInitProvider.getAppContext().contentResolver
        val uri = Contracts.ConversationsContract.CONTENT_URI
        val (where, key) = if (chat.conversationId != null) "CONVID = ?" to chat.conversationId else "CHATID = ?" to chat.id
        if (resolver.update(uri, chat.toContentValues(), where, arrayOf(key)) == 0) resolver.insert(uri, chat.toContentValues())
    }

    // The chat screen stores its chat under these names.

    fun save(chat: Chat?) = saveChat(chat)

    fun updateChat(chat: Chat?) = saveChat(chat)

    fun syncChat(chat: Chat?) = saveChat(chat)

    /** The rows of the content URI that match. */
    fun query(resolver: ContentResolver, uri: Uri, selection: String?, args: Array<String?>?): Cursor? =
        resolver.query(uri, null, selection, args, null)

    /** Marks the chat's row (by chat id, on the given URI) ended, and read or not. */
    fun updateRows(resolver: ContentResolver?, uri: Uri, chatId: String?, isChatEnded: Boolean, isChatRead: Boolean) {
        val values = ContentValues()
        if (isChatEnded) values.put("STATUS", 4)
        if (isChatRead) values.put("UNREAD_COUNT", 0)
        if (values.size() > 0) resolver?.update(uri, values, "CHATID = ?", arrayOf(chatId))
    }

    /** The chat the server started: its row (found by its key, else its chat id) takes the server's chat and conversation. */
    fun startChat(chat: Chat, chatId: String, conversationId: String, status: Int) {
        val resolver = MobilistenInitProvider.getAppContext().contentResolver
        val values = ContentValues().apply {
            put("CHATID", chatId)
            put("VISITORID", conversationId)
            put("STATUS", status)
        }
        val (where, key) = if (chat.conversationId != null) "CONVID = ?" to chat.conversationId else "CHATID = ?" to chat.id
        resolver.update(Contracts.ConversationsContract.CONTENT_URI, values, where, arrayOf(key))
    }

    /** Stores an in-app notification shown for a chat's message: who sent it, its text and its place in the chat. */
    fun saveNotification(resolver: ContentResolver, chatId: String?, uniqueId: String?, sender: String?, message: String, sequenceId: Long?) {
        resolver.insert(Contracts.NotificationsContract.CONTENT_URI, ContentValues().apply {
            put("CHATID", chatId)
            put("UNIQUEID", uniqueId)
            put("SENDER", sender)
            put("MESSAGE", message)
            put("SEQUENCE_ID", sequenceId)
        })
    }
}
