package app.chat

/** The transfer progress (percent) of one message's file. */
data class ChatMessageItem(val id: String, val progress: Int)
