package listeners

/** The countdown's listener under another name: it is ChatTimerListener. */
typealias CountdownListener = ChatTimerListener
