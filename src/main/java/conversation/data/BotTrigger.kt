package conversation.data

import v5.c_2

/**
 * All fields default to null, so a no-argument instance can be created.
 */
data class BotTrigger(
    @field:c_2("event")
    var event: String? = null,
    @field:c_2("id")
    var id: String? = null,
    @field:c_2("name")
    var name: String? = null,
    @field:c_2("values")
    var values: List<String>? = null
)
