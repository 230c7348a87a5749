package app.chat3;

import android.content.SharedPreferences;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.chat.Message;
import app.prefs.AppPreferences;
import app.state.Chat;
import app.state.FormMessage;
import app.store.MessageStore;
import chat.messages.data.MessagesRepositoryImpl;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Job;

/** The SDK's run-time switches and the chat screen's shared state. */
public final class ChatPrefs {

    /** Set through SalesIQ.setDebugMode: the SDK then logs what it sends and receives. */
    public static boolean debugMode = false;

    /** Whether operators were online at the last presence check; null before the first one. */
    private static Boolean operatorStatus;

    /** The help article categories whose articles were fetched in this session. */
    private static final Set<String> fetchedCategories = new HashSet<>();

    private ChatPrefs() {
    }

    /** Stores whether the launcher shows, when the host app set it explicitly; otherwise leaves it unset. */
    public static void setLauncherVisibility(boolean visible, boolean explicitlySet) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        if (explicitlySet && prefs != null) {
            // Nothing is written unless the host app set the value, so a value stored earlier
            // stays. commit writes at once rather than in the background.
            prefs.edit().putBoolean("showLaucher", visible).commit();
        }
    }

    /** Whether the host app lets the visitor see and start chats (SalesIQ.ChatApi.setChatVisibility). */
    public static void setVisibility(boolean visible) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        if (prefs != null) {
            prefs.edit().putBoolean("chat_visibility", visible).apply();
        }
    }

    /**
     * Synchronized, like markCategoryFetched and reset, because fetches and a session reset run on
     * different threads.
     */
    public static synchronized boolean isCategoryFetched(String categoryId) {
        return fetchedCategories.contains(categoryId);
    }

    public static synchronized void markCategoryFetched(String categoryId) {
        // A null id, which stands for all articles, is kept as its own entry, since a HashSet
        // accepts null.
        fetchedCategories.add(categoryId);
    }

    public static Boolean getOperatorStatus() {
        return operatorStatus;
    }

    public static void setOperatorStatus(boolean online) {
        operatorStatus = online;
    }

    // Real-time connection (PexManager)

    /**
     * The stored chats (the visitor's conversations in SIQ_CONVERSATIONS), handed to the real-time connection again at
     * each login, each as a table with its "chid", "question" and "status".
     */
    public static Object getStoredChats() {
        // Hashtable takes no null values, so every chat passed on here needs an id and a question.
        ArrayList<Hashtable<String, Object>> chats = new ArrayList<>();
        for (Chat chat : ChatSession.getAllChats()) {
            Hashtable<String, Object> table = new Hashtable<>();
            table.put("chid", chat.getId());
            table.put("question", chat.getQuestion());
            table.put("status", chat.getStatus());
            chats.add(table);
        }
        return chats;
    }

    // Public API: the session's end.

    /** Forgets the chat state of the ended session: operator status, the article categories fetched, the form question. */
    public static synchronized void reset() {
        // Running uploads are left alone here; stop and then clear handle them.
        operatorStatus = null;
        fetchedCategories.clear();
        conversationField = null;
    }

    /** Stops the uploads still running, so that nothing more is sent for the ended session. */
    public static void stop() {
        // Cancelling leaves the entries in the map, and clear removes them. Iterating a
        // ConcurrentHashMap does not throw when an upload adds or removes its entry meanwhile.
        for (Job job : uploadJobs.values()) {
            job.cancel(null);
        }
    }

    /** Forgets the stopped uploads. */
    public static void clear() {
        uploadJobs.clear();
    }

    // Data layer: upload jobs and the visitor-form question on screen.

    /** The running upload of each message, keyed "chatId_messageId". */
    public static final Map<String, Job> uploadJobs = new ConcurrentHashMap<>();

    private static FormMessage conversationField;

    /** The visitor-form question the chat asks now; its meta's field name says which visitor detail it fills. */
    public static FormMessage getConversationField() {
        return conversationField;
    }

    public static void setConversationField(FormMessage field) {
        conversationField = field;
    }

    // The chat screen (app/chat2/ChatFragment): the forms and the flags of the chat the visitor is starting.

    private static app.state.VisitorForm visitorForm;
    private static boolean formEmpty;
    private static final java.util.LinkedList<String> logs = new java.util.LinkedList<>();

    /** The visitor form the app's settings give (VisitorConfigFetcher); null until fetched. */
    public static app.state.VisitorForm getVisitorForm() {
        return visitorForm;
    }

    public static void setVisitorForm(app.state.VisitorForm form) {
        visitorForm = form;
    }

    /** The form that comes before a chat: the visitor form, with its title and sender name. */
    public static app.state.VisitorForm getPreChatForm() {
        return visitorForm;
    }

    /** Whether the app's settings give an empty visitor form. */
    public static boolean isFormEmpty() {
        return formEmpty;
    }

    public static void setFormEmpty(boolean empty) {
        formEmpty = empty;
    }

    /** The form question the chat asks now, as the chat screen posts it; null when none waits. */
    public static ChatForm getChatForm() {
        // A new ChatForm is built on each call from the current question, so it always reflects
        // the latest setConversationField.
        return conversationField == null ? null : new ChatForm(conversationField);
    }

    /** How the visitor's next chat runs (the app's settings' "chat_mode"). */
    public static String getConversationMode() {
        return ChatSession.getChatMode();
    }

    /** The visitor's real-time session, while one is open. */
    public static Object getActiveSession() {
        return ChatSession.getSessionId();
    }

    /** The state of the chat being started: "pending" while its question waits for the form. */
    public static Object getState() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        // "pending" only when the flag is stored as true. Without preferences this is null, so
        // isChatPending is false.
        return prefs != null && prefs.getBoolean("question_pending", false) ? "pending" : null;
    }

    public static boolean isChatPending() {
        return getState() != null;
    }

    /** Whether the app is on (its settings' "enabled"). */
    public static boolean isEnabled() {
        return ChatSession.isEnabled();
    }

    /** Whether the visitor can write while no operator has joined (the app's settings' "reply_enabled"). */
    public static boolean isReplyEnabled() {
        return ChatSession.asBoolean(ChatSession.getConfigData().get("reply_enabled"));
    }

    /** Whether the app tracks the visitor's presence (its settings' "tracking"). */
    public static boolean isTrackingEnabled() {
        return ChatSession.asBoolean(ChatSession.getConfigData().get("tracking"));
    }

    /**
     * Without preferences the default is returned, and setFlag then writes nothing.
     */
    private static boolean flag(String key, boolean otherwise) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        return prefs == null ? otherwise : prefs.getBoolean(key, otherwise);
    }

    private static void setFlag(String key, boolean value) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        if (prefs != null) prefs.edit().putBoolean(key, value).apply();
    }

    /** Whether the chat waits for its department to be picked. */
    public static boolean isDepartmentPending() {
        return flag("department_pending", false);
    }

    public static void setDepartmentPending(boolean pending) {
        setFlag("department_pending", pending);
    }

    /** Whether the visitor's next question is the first of the chat. */
    public static boolean isFirstQuestion() {
        // The default is true: a visitor with nothing stored is on the first question.
        return flag("first_question", true);
    }

    public static void setFirstQuestion(boolean first) {
        setFlag("first_question", first);
    }

    /** Whether the chat was started by a trigger of the app. */
    public static boolean isTriggered() {
        return flag("chat_triggered", false);
    }

    public static void setTriggered(boolean triggered) {
        setFlag("chat_triggered", triggered);
    }

    /** Keeps a line of the SDK's log for the logs the operator may ask for (the last 500). */
    public static synchronized void addLog(String line) {
        logs.add(line);
        // At most 500 lines are kept: the 501st add drops the oldest line.
        if (logs.size() > 500) logs.removeFirst();
    }

    /** The SDK's log lines, each ending with a line break. */
    public static synchronized ArrayList<String> getLogs() {
        ArrayList<String> lines = new ArrayList<>();
        // A copy is taken under the lock, so callers cannot change the kept log and iterate it
        // while addLog runs.
        for (String line : logs) lines.add(line + "\n");
        return lines;
    }

    /** What the chat screen hands on of the host activity when it opens a chat: its class name. */
    public static final class Values {
        public final String activity;

        private Values(String activity) {
            this.activity = activity;
        }

        public static Values fromActivity(android.app.Activity activity) {
            // Only the class name is kept, never the activity itself.
            return new Values(activity == null ? null : activity.getClass().getName());
        }
    }

    // Downloads of message files (ImageDownloader).

    private static MessagesRepositoryImpl messages() {
        return MessagesRepositoryImpl.Companion.getInstance(MobilistenInitProvider.application());
    }

    /** The download progress (percent) of a message's file; null when the download has ended. */
    public static void setDownloadProgress(String chatId, String messageId, Integer percent) {
        messages().updateTransferProgress(chatId, messageId, percent);
    }

    /** The extras of a message whose file is stored at this path: its path, name and size. */
    public static Message.Extras getExtrasForFile(String filePath) {
        File file = FileNameResolver.INSTANCE.getFile(filePath);
        // Only the path, name and length come from the file. File.length() is 0 for a file that
        // does not exist.
        return new Message.Extras(file.getAbsolutePath(), file.getName(), file.length(), -1L, null, null, null, null);
    }

    /** Stores a message's extras (null: its download failed); called from a download's own thread. */
    public static void updateMessageExtras(String chatId, String messageId, Message.Extras extras) {
        try {
            // runBlocking holds the calling thread until the attachment is stored, so this belongs
            // on a download thread, not the main thread.
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, continuation) -> messages().updateMessageAttachment(messageId, chatId, extras, continuation));
        } catch (InterruptedException e) {
            // An interrupt ends the wait. The flag is set again so the thread's owner still sees
            // it.
            Thread.currentThread().interrupt();
        }
    }

    // Live events (app/conversations/wms)

    /**
     * A chat that the chat screen opened under a placeholder id (e.g. "temp_chid") and the server has now named: the
     * open chat becomes chatId, once, as it no longer holds the placeholder afterwards. realChatId is its real-time id.
     */
    public static boolean replaceValue(String placeholder, String chatId, String realChatId) {
        // Returns false when the open chat is another one or the placeholder is null. A second
        // call with the same placeholder then does nothing.
        if (placeholder == null || !placeholder.equals(MessageStore.INSTANCE.getActiveChatId())) {
            return false;
        }
        MessageStore.INSTANCE.setActiveChatId(chatId);
        return true;
    }

    // Help screens (app/dialog)

    /** Whether the help articles were synced lately: an empty list then means there are none, not that they are on their way. */
    public static boolean isReady() {
        // The articles count as synced when the last full listing was stored within the last
        // minute (see isRefreshRequired).
        return !ChatSession.isArticleSyncNeeded();
    }

    /** Whether a presence check told if operators are online, so that the help screens can say so. */
    public static boolean isHeaderVisible() {
        // False until the first presence check and again after reset.
        return operatorStatus != null;
    }
}
