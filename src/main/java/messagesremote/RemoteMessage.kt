package messagesremote

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** A message as the server lists it. */
data class RemoteMessage(
    @SerializedName("id") val id: String,
    @SerializedName("client_message_id") val clientMessageId: String? = null,
    @SerializedName("message_type") val messageType: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("sender_type") val senderType: String? = null,
    @SerializedName("sender_id") val senderId: String? = null,
    @SerializedName("sender_name") val senderName: String? = null,
    @SerializedName("time") val time: Long? = null,
    @SerializedName("read") val read: Boolean? = null,
    @SerializedName("attachment") val attachment: JsonObject? = null,
    @SerializedName("meta") val meta: JsonObject? = null
)
