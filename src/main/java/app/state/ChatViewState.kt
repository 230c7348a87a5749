package app.state

/** The chat screen's state across its dialogs: whether the visitor asked once to close the chat. */
object ChatViewState {
    /**
     * False until the visitor asks to close the chat; nothing here sets it back.
     */
    var closeRequested: Boolean = false
}
