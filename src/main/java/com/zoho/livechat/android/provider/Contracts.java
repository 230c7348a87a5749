package com.zoho.livechat.android.provider;

import android.net.Uri;

/** The SDK's tables as content URIs of ChatContentProvider (authority app.livechat.chatprovider). */
public final class Contracts {
    public static final String AUTHORITY = "app.livechat.chatprovider";

    private Contracts() {
    }

    static Uri uri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    public static final class ConversationsContract {
        public static final String TABLE = "SIQ_CONVERSATIONS";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class MessagesContract {
        public static final String TABLE = "SIQ_MESSAGES";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    /** The conversations' and the messages' URIs under the names the chat screen reads them by. */
    public static final class Conversations {
        public static final Uri CONTENT_URI = ConversationsContract.CONTENT_URI;
    }

    public static final class Messages {
        public static final Uri CONTENT_URI = MessagesContract.CONTENT_URI;
    }

    public static final class ArticlesContract {
        public static final String TABLE = "SIQ_ARTICLES";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class DepartmentsContract {
        public static final String TABLE = "SIQ_DEPARTMENTS";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class NotificationsContract {
        public static final String TABLE = "SIQ_NOTIFICATIONS";
        public static final Uri CONTENT_URI = uri(TABLE);
    }
}
