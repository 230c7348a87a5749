package app.listeners

/** The countdown's listener under another name: it is listeners.ChatTimerListener. */
typealias ChatUpdateListener = listeners.ChatTimerListener
