/*
 * Gson-mapped bot identity: nullable id and name from same-named JSON keys.
 */
package conversation.data

import com.google.gson.annotations.SerializedName

data class Bot(
    @field:SerializedName("id")
    val id: String?,
    @field:SerializedName("name")
    val name: String?
)
