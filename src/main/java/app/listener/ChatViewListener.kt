package app.listener

/** The chat's elapsed-time listener under another name: it is listeners.ChatSessionListener. */
typealias ChatViewListener = listeners.ChatSessionListener
