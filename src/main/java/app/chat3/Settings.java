package app.chat3;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.database.Cursor;

import com.zoho.livechat.android.operation.SalesIQApplicationManager;
import com.zoho.livechat.android.provider.ChatProvider;
import com.zoho.livechat.android.provider.Contracts;

import java.util.Hashtable;

import api.ApiConfig;
import app.util.TimeUtils;

import app.livechat.SalesIQ;
import app.prefs.AppPreferences;
import app.state.Chat;
import app.store.MessageStore;

/** The SDK's settings helpers, and the items a host app offers in the SDK's launcher. */
public final class Settings {

    private Settings() {
    }

    /** One item of the launcher, handed to SalesIQ.setItems. */
    public static class Item {
    }

    // Live events (app/conversations/wms)

    /** Whether the visitor has a session (the app's settings named it), for which notifications are stored and shown. */
    public static boolean isLoggedIn() {
        return ChatSession.isSessionActive();
    }

    /** Whether the visitor looks at the chat now: the chat screen shows it and the host app is in front. */
    public static boolean isAppActive(String chatId, Long sequenceId) {
        SalesIQApplicationManager manager = SalesIQ.getApplicationManager();
        // A null chat id is never active. The host counts as in front while the manager has a
        // current activity.
        return chatId != null && chatId.equals(MessageStore.INSTANCE.getActiveChatId())
                && manager != null && manager.getCurrentActivity() != null;
    }

    /** The stored chat's id for an id that an event names it by: its chat id or its real-time id; null for none. */
    public static String decodeChatId(String id) {
        // The id fills both placeholders, so either of a chat's ids finds it. Only the first row's
        // CHATID is read, and the cursor is closed on every path.
        try (Cursor cursor = ChatProvider.INSTANCE.rawQuery(
                "SELECT CHATID FROM SIQ_CONVERSATIONS WHERE CHATID = ? OR RCHATID = ?", new String[]{id, id})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public static Chat getChat(String chatId) {
        return ChatSession.getChat(chatId);
    }

    /** Keeps the visitor's unread messages over all chats ("unreadcount"). */
    public static void setUnreadCount(int count) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        // Without preferences the count is not kept.
        if (prefs != null) prefs.edit().putInt("unreadcount", count).apply();
    }

    public static void log(Throwable error) {
        ChatSession.logException(error);
    }

    // The chat screen (app/chat2/ChatFragment): the app's settings for its chats, and small view helpers.

    private static Hashtable config() {
        return ChatSession.getConfigData();
    }

    private static boolean setting(String key) {
        return ChatSession.asBoolean(config().get(key));
    }

    /** The stored chat started under this key (CONVID). */
    public static Chat getChatByConversationId(String conversationId) {
        return ChatSession.getChat(conversationId);
    }

    /** Drops the placeholder chat of a chat that was never started. */
    public static void clearTemporaryChat() {
        ChatSession.resetTempChat();
    }

    /** The conversations' content URI; a department's chats are rows of it too. */
    public static Uri conversationUri(String departmentId) {
        return Contracts.ConversationsContract.CONTENT_URI;
    }

    /** How a chat starts (the app's settings' "initiation_type"): 1 asks the visitor's consent first. */
    public static int getChatInitiationType() {
        return ChatSession.asInt(config().get("initiation_type"));
    }

    /** The visitor as the sender of messages: the device's id in messages ("avuid") and the visitor's name. */
    public static String getCurrentUserId() {
        return ChatSession.getAvuid();
    }

    public static String getCurrentUserName() {
        return ChatSession.getDisplayName();
    }

    public static String getVisitorId() {
        return ChatSession.getAvuid();
    }

    public static String getVisitorName() {
        return ChatSession.getDisplayName();
    }

    public static String getSenderName() {
        return ChatSession.getAvuid();
    }

    public static String getSenderInfo() {
        return ChatSession.getDisplayName();
    }

    public static String getGdprLearnMoreUrl() {
        return ChatSession.getPrivacyPolicyUrl();
    }

    /** The address of a bot card's image: a full address as it is, a path under the server's address. */
    public static String getImagePath(String content) {
        // Anything starting with "http", https included, is a full address and is returned as it
        // is.
        if (content == null || content.startsWith("http")) return content;
        // A slash is added before a path without one: "img/a.png" and "/img/a.png" both become the
        // base + "/img/a.png".
        return ApiConfig.getBaseUrl() + (content.startsWith("/") ? "" : "/") + content;
    }

    public static int getInteger(long value) {
        return ChatSession.getInteger(value);
    }

    public static long getLong(Integer value) {
        // Null reads as 0.
        return value == null ? 0 : value;
    }

    /** The language of the chat screen (the app's settings' "language"); null keeps the device's. */
    public static String getLanguage() {
        // The setting must be a String or absent; any other type throws ClassCastException.
        return (String) config().get("language");
    }

    public static long getRemainingSeconds(long startTime, int duration) {
        return ChatSession.getRemainingSeconds(startTime, duration);
    }

    public static long getServerTime() {
        return TimeUtils.getServerTime();
    }

    /** A time (ms) as a message's unique id. */
    public static String getString(long time) {
        return ChatSession.getString(time);
    }

    /** A text as it is; "" for null. */
    public static String getString(String text) {
        return text == null ? "" : text;
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        return ChatSession.getTintedDrawable(context, drawableRes, color);
    }

    public static void hideKeyboard(View view) {
        ChatSession.hideKeyboard(view);
    }

    public static void showKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request the system may turn down, and the view needs focus for the
        // keyboard to open.
        if (manager != null) manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /** The pressed look of a tappable view. */
    public static void applyClickBackground(View view) {
        TypedValue value = new TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        // An unresolved attribute leaves resourceId 0, which removes the background.
        view.setBackgroundResource(value.resourceId);
    }

    public static void applySelectableBackground(View view) {
        applyClickBackground(view);
    }

    /** Whether the visitor may attach files to messages (the app's settings' "file_share"). */
    public static boolean isAttachmentEnabled() {
        return setting("file_share");
    }

    public static boolean isAttachmentAllowed() {
        return isAttachmentEnabled();
    }

    /** Whether only a bot answers the app's chats. */
    public static boolean isBotOnly() {
        return setting("bot_only");
    }

    public static boolean isChatEnabled() {
        return ChatSession.isEnabled();
    }

    /** Whether the chat screen shows no input for the visitor's chats (the app closed its chats). */
    public static boolean isChatClosed() {
        // This is always the opposite of isChatEnabled.
        return !ChatSession.isEnabled();
    }

    /** Whether the visitor confirms each new chat's question before it is sent. */
    public static boolean isConfirmationRequired() {
        return setting("confirm_question");
    }

    public static boolean isConversationFlowEnabled() {
        return ChatSession.isFormFlowEnabled();
    }

    /** Whether the chat's start waits for the visitor's answer to the app's form question. */
    public static boolean isDeferredChatEnabled() {
        return ChatSession.isFormPending();
    }

    /** Whether the visitor can rate a chat and give feedback once it ended. */
    public static boolean isFeedbackEnabled() {
        Object feedback = config().get("feedback");
        // A missing "feedback" setting leaves feedback on; only a value that is present and read
        // as false turns it off.
        return feedback == null || ChatSession.asBoolean(feedback);
    }

    public static boolean isFeedbackMenuEnabled() {
        return isFeedbackEnabled();
    }

    public static boolean isGdprConsentEnabled() {
        return ChatSession.isConsentRequired();
    }

    /** Whether messages that look like a question are offered to be sent as one (the app's settings' "convert_messages"). */
    public static boolean isMessageConversionEnabled() {
        return setting("convert_messages");
    }

    public static boolean needsConversion(String text) {
        // Only a trailing mark after trimming counts: "Price? " does, "? price" does not.
        return text != null && text.trim().endsWith("?");
    }

    public static String convertMessage(String text) {
        // text must not be null; the conversion only trims.
        return text.trim();
    }

    /** Whether a message asks to be sent in its cleaned-up form: it holds runs of blanks or repeated marks. */
    public static boolean shouldConfirmBeforeSending() {
        return setting("confirm_messages");
    }

    public static boolean needsConfirmation(String text) {
        // True whenever cleaning changes the text, even when only the ends are trimmed: "hi
        // there!!" becomes "hi there!".
        return text != null && !text.equals(sanitizeMessage(text));
    }

    public static String sanitizeMessage(String text) {
        // text must not be null. Whitespace runs become one space, then repeats of one mark
        // collapse: "ok...  sure??" gives "ok. sure?", while mixed marks like "?!" stay.
        return text.trim().replaceAll("\\s+", " ").replaceAll("([!?.])\\1+", "$1");
    }

    public static boolean isNetworkAvailable() {
        return AppPreferences.isNetworkAvailable();
    }

    /** Whether the visitor waits 30 seconds between their own messages while no operator answers. */
    public static boolean isSendRestricted() {
        return setting("send_restricted");
    }

    /** Whether the visitor's chats stay off the device (the app's settings' "skip_chat_storage"). */
    public static boolean shouldSkipChatStorage() {
        return setting("skip_chat_storage");
    }

    /** Whether a chat's row is left as it is while its department is picked; null when the settings do not say. */
    public static Boolean shouldSkipChatUpdate() {
        Object skip = config().get("skip_chat_update");
        // A missing setting gives Boolean.FALSE, so the result is never null.
        return skip == null ? Boolean.FALSE : ChatSession.asBoolean(skip);
    }

    public static boolean isValidChatHeader(Object header) {
        // Only null is invalid; any object passes.
        return header != null;
    }

    public static boolean isValidLeadHeader(Object header) {
        return header != null;
    }

    public static void log(String message) {
        ChatSession.log(message);
    }

    public static void reportError(Exception error) {
        ChatSession.logException(error);
    }

    public static void openUrl(String url) {
        ChatSession.openUrl(url);
    }

    /** Tells the host app's listener of a chat screen event. */
    public static void triggerEvent(String event, Chat chat) {
        // A null chat passes a null id, and the third argument is always null from here.
        ChatSession.triggerEvent(event, chat != null ? chat.getId() : null, null);
    }
}
