package app.callbacks

/** The chat actions' listener under another name: it is listeners.ChatActionListener. */
typealias ChatAction = listeners.ChatActionListener
