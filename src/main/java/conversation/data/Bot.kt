package conversation.data

import v5.c_2

/**
 * Both fields are nullable and are read from the keys "id" and "name".
 */
data class Bot(
    @field:c_2("id")
    val id: String?,
    @field:c_2("name")
    val name: String?
)
