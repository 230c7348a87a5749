package app.pex

/** The state of the real-time connection, as the chat screen's typing checks ask for it. */
object ConnectionState {

    enum class Status { CONNECTED, DISCONNECTED }

    /**
     * Every PexManager state except CONNECTED counts as DISCONNECTED.
     */
    @JvmStatic
    fun getStatus(): Status = if (PexManager.getState() == PexManager.ConnectionState.CONNECTED) Status.CONNECTED else Status.DISCONNECTED
}
