package conversation.data

/**
 * Waiting-chat bot id and name, plus an intelligent-trigger flag defaulting to false.
 */
data class WaitingChatDetails(
    val botId: String? = null,
    val botName: String? = null,
    val isIntelligentTrigger: Boolean = false
)
