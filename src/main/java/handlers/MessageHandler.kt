package handlers

/** The state of the bots' triggers: whether a bot's triggered chat started in time or was delayed. */
object MessageHandler {

    enum class TriggerType { Started, Delayed }

    private val states = HashMap<String, TriggerType>()

    @Synchronized
    fun getTriggerState(botId: String): TriggerType? = states[botId]

    /** Moves the bot's trigger to the new state, unless it has moved on from the state the caller saw. */
    @Synchronized
    fun updateTriggerState(botId: String, type: TriggerType, expected: TriggerType?) {
        // Compare-and-set under the object's lock; expected null moves only a bot with no state
        // yet.
        if (states[botId] == expected) states[botId] = type
    }
}
