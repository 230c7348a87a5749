package config

import app.livechat.SalesIQ

/** What the host app set for the chat screen. */
object ChatConfig {

    /**
     * The title is read on each call, so a later change shows.
     */
    object ChatWindow {
        /** The chat screen's title (SalesIQ.ChatApi.setChatTitle); null for the SDK's own. */
        fun getTitle(): String? = SalesIQ.ChatApi.getChatTitle()
    }
}
