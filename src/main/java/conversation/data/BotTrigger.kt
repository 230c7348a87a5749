/*
 * Gson-mapped trigger record with mutable, null-defaulted event, id, name and values fields, so it
 * can be created empty and filled in later.
 */
package conversation.data

import com.google.gson.annotations.SerializedName

data class BotTrigger(
    @field:SerializedName("event")
    var event: String? = null,
    @field:SerializedName("id")
    var id: String? = null,
    @field:SerializedName("name")
    var name: String? = null,
    @field:SerializedName("values")
    var values: List<String>? = null
)
