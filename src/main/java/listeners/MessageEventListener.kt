package listeners

/** The listener of failed messages under another name: it is ChatEventListener. */
typealias MessageEventListener = ChatEventListener
