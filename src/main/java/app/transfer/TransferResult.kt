package app.transfer

/** The server's answers to a request to move a chat to another department. */
enum class TransferResult(val code: Int) {
    /**
     * The server's numbers for these answers; match on code, not on the name.
     */
    NO_ONLINE_USER_IN_DEPARTMENT(1101),
    CHAT_TRANSFER_ALREADY_IN_PROGRESS(1102)
}
