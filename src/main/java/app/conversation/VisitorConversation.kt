package app.conversation

import com.google.gson.annotations.SerializedName

/** A conversation as the server returns it when one is started or a message is left. */
data class VisitorConversation(
    @SerializedName("id") val id: String? = null,
    @SerializedName("chat_id") val chatId: String? = null
)
