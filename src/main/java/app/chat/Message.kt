/*
 * Models one chat message and everything that rides on it, as Gson reads it from and writes it to
 * JSON. The wire keys come from the @SerializedName marks, and properties without one travel under
 * their Kotlin names. Nested classes hold a message's local file details, server attachment, bot
 * or card meta and system info text. Enums with factory functions turn wire strings into statuses
 * and types. Companion helpers build new messages with positional arguments or copy existing ones,
 * and the chat rows read alias properties and the first/last marks that withPosition sets.
 */
package app.chat

import com.google.gson.annotations.SerializedName
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import app.util.TimeUtils
import messageentities.ContentType

data class Message(
    @SerializedName("acknowledgement_key") val acknowledgementKey: String?,
    @SerializedName("conversation_id") val conversationId: String?,
    @SerializedName("chat_id") val chatId: String,
    @SerializedName("message_type") val messageType: MessageType,
    @SerializedName("status") val status: MessageStatus = MessageStatus.Sending,
    @SerializedName("message_id") val id: String,
    @SerializedName("message_uid") val uniqueID: String = "",
    @SerializedName("message") val message: String? = null,
    @SerializedName("comment") val comment: String? = null,
    @SerializedName("server_time") val serverTime: Long = -1L,
    @SerializedName("client_time") val clientTime: Long = -1L,
    @SerializedName("sender") val sender: String? = null,
    @SerializedName("sender_name") val senderName: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    @SerializedName("sequence_id") val sequenceId: Long? = null,
    @SerializedName("r_chat_id") val rChatId: String? = null,
    @SerializedName("attachment") val attachment: Attachment? = null,
    @SerializedName("meta") val meta: Meta? = null,
    @SerializedName("responded_message") val respondedMessage: RespondedMessage? = null,
    @SerializedName("is_bot") val isBot: Boolean = false,
    @SerializedName("read_status") val isRead: Boolean? = null,
    @SerializedName("is_typing") val isTyping: Boolean? = null,
    @SerializedName("mode") val mode: MessageMode? = null,
    @SerializedName("info_message") val infoMessage: InfoMessage? = null,
    @SerializedName("extras") val extras: Extras? = null,
    @SerializedName("previous_message_time") val previousMessageTime: Long = -2L,
    val isFirstMessage: Boolean = false,
    val isLastMessage: Boolean = false,
    val botTyping: Boolean = false
) {

    // Every parameter has a default, so the JVM class gets a parameterless constructor. Gson uses
    // it, the defaults apply, and a missing localFileSize stays 0 and a missing mediaDuration
    // stays -1. The secondary constructor leaves isTriggerChatInvite and contentType null.
    data class Extras(
        @SerializedName("local_file_path") val localFilePath: String? = null,
        @SerializedName("local_file_name") val localFileName: String? = null,
        @SerializedName("local_file_size") val localFileSize: Long = 0,
        @SerializedName("media_duration") val mediaDuration: Long = -1L,
        @SerializedName("media_duration_text") val mediaDurationText: String? = null,
        @SerializedName("upload_file_type") val uploadFileType: AttachmentCategory?=null,
        @SerializedName("is_trigger_chat_invite") val isTriggerChatInvite:Boolean? = null,
        @SerializedName("content_type") val contentType: ContentType? = null) {

        /** The extras of a file the visitor sends: where it is, its size, its duration (ms, and as text) and kind. */
        constructor(path: String?, fileName: String?, fileSize: Long, duration: Long, durationStr: String?, categoryType: AttachmentCategory?) :
            this(path, fileName, fileSize, duration, durationStr, categoryType, null, null)
        // The names the file rows (app/chat/view) read these values under
        val filePath get() = localFilePath
        /**
         * fileSize is the same stored value as localFileSize.
         */
        val fileSize get() = localFileSize
        val downloadedBytes get() = localFileSize
        val totalBytes get() = mediaDuration
        val progressText get() = mediaDurationText
    }

    // Every parameter has a default, so Gson builds instances through the parameterless
    // constructor. userList and transferDetails stay raw JsonObject trees for callers to read, and
    // operationUser is read under its field name. The secondary constructor stores the MIME type
    // in content, the local path in url and the content type in type, leaving every other field at
    // its default.
    data class Attachment(
        @SerializedName("mode") val mode: String? = null,
        @SerializedName("fileId") val fileId: String? = null,
        @SerializedName("id") val id: String? = null,
        @SerializedName("attachment_id") val attachmentId: String? = null,
        @SerializedName("content") val content: String? = null,
        @SerializedName("blur_image") val blurImage: String? = null,
        @SerializedName("size") val size: Long = 0,
        @SerializedName("name") val fileName: String? = null,
        @SerializedName("url") val url: String? = null,
        @SerializedName("dimensions") val dimensions: Dimension? = null,
        val operationUser:UserReference? = null,
        @SerializedName("user_list")val userList:JsonObject? = null,
        @SerializedName("transferdetails") val transferDetails:JsonObject? = null,
        @SerializedName("hideemailview") val hideEmailView: String? = null,
        @SerializedName("ratingmessage") val ratingMessage:String? = null,
        @SerializedName("rating") val rating:Int? = null,
        @SerializedName("msg_time") val messageTime:Long?=null,
        @SerializedName ("time") val time : Long?=null,
        @SerializedName ("userid") val userId:String?=null,
        @SerializedName("type") val type : String?=null,
        @SerializedName("rejected_users") val rejectedUsers:String?=null
    ) {

        /** The attachment of a file the visitor sends: its type, size, name, path and an image's dimension. */
        constructor(mimeType: String?, fileSize: Long, fileName: String?, filePath: String?, dimension: Dimension?, contentType: String?) :
            this(content = mimeType, size = fileSize, fileName = fileName, url = filePath, dimensions = dimension, type = contentType)

        /**
         * Both sides are Doubles, so an integer such as 480 in the JSON reads as 480.0, and a
         * missing side is null.
         */
        data class Dimension(
            @SerializedName("height") val height:Double? = null,
            @SerializedName("width") val width:Double? = null)
    }

    // @JvmOverloads gives Java callers constructors taking zero to three arguments. Because value
    // is typed Any?, Gson fills it from the JSON's shape: a string, a Double for any number (so 3
    // becomes 3.0), a map for an object, or a list for an array.
    data class RespondedMessage @JvmOverloads constructor(
        @SerializedName("type") val type: MessageType? = null,
        @SerializedName("value") val value: Any? = null,
        @SerializedName("id") val id: String? = null
    ) {
        class RespondedMessageStub
    }

    // Properties declared in the class body, such as status, options and isActive, are not
    // constructor parameters. That means equals, hashCode, toString and copy ignore them. The
    // constructor properties without @SerializedName, such as displayCard and creator, are read
    // under their field names.
    data class Meta(
        val displayCard: DisplayCard? = null,
        val inputCard: InputCard? = null,
        @SerializedName ("hand_off") val canHandOff: Boolean? = null,
        val handOffConfiguration: HandOffConfiguration? = null,
        @SerializedName ("typing_delay") val typingDelay: Long? = null,
        @SerializedName ("version") val version: Int? = null,
        @SerializedName ("suggestions") val suggestions:List<Any>? = null,
        @SerializedName ("operation_user") val operationUser:JsonElement?=null,
        val cardData: CardData? = null,
        @SerializedName ("skippable") val isSkippable:Boolean?=null,
        @SerializedName("action") val action:String? = null,
        @SerializedName ("form_msg") val isFormMessage:Boolean? = null,
        @SerializedName("campaign_suggestions") val campaignSuggestions:List<String>? = null,
        @SerializedName("hide_input") val hideInput:Boolean? = null,
        @SerializedName("resource_type") val resourceType:String? = null,
        val creator: UserReference? = null,
        val lastModifier: UserReference? = null,
        @SerializedName("title") val resourceTitle: String? = null,
        @SerializedName("behaviour")val behaviour:String? = null,
        @SerializedName("last_modified_time") val lastModifiedTime:Long? = null,
        @SerializedName ("created_time") val createdTime : Long? = null,
        @SerializedName ("user_list") val userList:JsonElement? = null,
        @SerializedName("mode") val mode: String? = null,
        @SerializedName("allow_typing") val allowTyping:Boolean? = null,
        @SerializedName ("id") val resourceId: String? = null,
        @SerializedName ("field_name") val fieldName:String? = null,
        @SerializedName ("meta_type") val metaType: ContentModerationType? = null,
        @SerializedName("show_form_button") val showFormButton: Boolean? = null) {

        /** The bot's state of the message: "pending" while it holds the visitor's input. */
        @SerializedName("status") val status: String? = null

        /** The chat the message belongs to, as a card's meta names it. */
        @SerializedName("chat_id") val chatId: String? = null

        /** A card's file or image. */
        @SerializedName("attachment") val attachment: Attachment? = null

        companion object {
            /**
             * copy carries only constructor properties, so the returned Meta has isFormMessage
             * replaced while every body property comes back null or inactive. For example, a Meta
             * with options ["Yes","No"] loses them, and the receiver itself is left unchanged.
             */
            @JvmStatic
            fun Meta.withFormMessage(formMessage:Boolean):Meta {
                return copy(isFormMessage = formMessage)
            }
        }

        class CardData()

        class DisplayCard()

        class InputCard()

        class HandOffConfiguration()

        // Only these three meta_type strings map to a constant, and Gson leaves any other value
        // null.
        enum class ContentModerationType {
            @SerializedName("content_moderation_warning") ContentModerationWaring,
            @SerializedName("content_moderation_close") ContentModerationClose,
            @SerializedName("content_moderation_block") ContentModerationBlock
        }

        // What the chat rows (app/chat/view) read of a bot's message
        @SerializedName("visitor_info") val visitorInfo: JsonElement? = null
        // Kotlin would name the Java getter of an "is" property isInteractive(); the JvmName marks
        // make Java see getIsInteractive() and getIsConfirmation() instead.
        @get:JvmName("getIsInteractive") @SerializedName("interactive") val isInteractive: Boolean? = null
        @get:JvmName("getIsConfirmation") @SerializedName("confirmation") val isConfirmation: Boolean? = null
        @SerializedName("options") val options: List<String>? = null
        @SerializedName("card") val card: JsonElement? = null
        @SerializedName("type") val type: String? = null
        @SerializedName("description") val description: String? = null
        @SerializedName("image_url") val imageUrl: String? = null
        @SerializedName("article_id") val articleId: String? = null
        @SerializedName("article_title") val articleTitle: String? = null
        @SerializedName("category_id") val categoryId: String? = null
        @SerializedName("category_name") val categoryName: String? = null
        @SerializedName("action_enabled") val actionEnabled: Boolean? = null
        @SerializedName("image_info") val imageInfo: JsonElement? = null
        @SerializedName("input") val input: JsonElement? = null
        @SerializedName("selection_options") val selectionOptions: List<String>? = null
        @SerializedName("slider_data") val sliderData: List<String>? = null

        // Whether a row offers this message's input: the rows reset it and activate it on the last message only
        @Transient var isActive = false
        // Kotlin's @Transient marks the backing field transient, so Gson neither writes nor reads
        // isActive, and a parsed Meta starts inactive. refresh and show only call reset and
        // activate.
        fun reset() { isActive = false }
        fun refresh() = reset()
        fun activate() { isActive = true }
        fun show() = activate()
    }

    // Unlike the other time fields, time here is a String. The three UserReference fields are read
    // under their Kotlin names, and the first three properties are vars that callers can change
    // after parsing.
    data class InfoMessage(
        @SerializedName("message") var message:String? = null,
        @SerializedName("mode") var mode:String? = null,
        @SerializedName("time") var time:String? = null,
        val userList: UserReference? = null,
        val operationUser: UserReference? = null,
        val transferTo: UserReference? = null
        ) {

        /**
         * value holds the exact wire string, so a comparison against it is case-sensitive. Most
         * values are upper case, but BotTransferMissed is lower case, and MissedChat and
         * ChatMissed are separate entries with different strings.
         */
        enum class InfoMessageAction(val value:String) {
            AddSupportRepresentative("ADDSUPPORTREP"),
            AcceptTransfer ("ACCEPT_TRANSFER"),
            AcceptForward("ACCEPT_FORWARD"),
            ForwardSupport("FORWARD_SUPPORT"),
            JoinSupport("JOIN_SUPPORT"),
            ReOpen("REOPEN"),
            EndChat("END_CHAT"),
            MissedChat("MISSED_CHAT"),
            ChatMissed("CHAT_MISSED"),
            BotTransferMissed("bot_transfer_missed"),
            ChatMonitorJoin("CHATMONITOR_JOIN"),
            Transfer("TRANSFER")
        }
    }


    class UserReference()

    // Each with-helper returns a new Message via copy and leaves the receiver as it was. Since
    // timeLabel is a body property, the copy starts with no label and falls back to the formatted
    // client time. Four helpers are @JvmStatic, so Java calls them as Message.withStatus(msg,
    // status), while withInfoMessage is reached only through Message.Companion.
    companion object {
        @JvmStatic
        fun Message.withStatus(status:MessageStatus):Message {
            return copy(status = status)
        }
        @JvmStatic
        fun Message.withAttachment(attachment:Attachment):Message {
            return copy(attachment = attachment)
        }
        @JvmStatic
        fun Message.withBot(isBot:Boolean):Message {
            return copy(isBot = isBot)
        }
        @JvmStatic
        fun Message.withMeta(meta:Meta):Message {
            return copy(meta = meta)
        }
        fun Message.withInfoMessage(infoMessage:InfoMessage):Message {
            return copy(infoMessage = infoMessage)
        }
        /**
         * The arguments are matched to the constructor by position, so reordering constructor
         * parameters of the same type would silently shift values. msgId is stored as its decimal
         * string, so 42L becomes "42". senderName fills both senderName and displayName, comment
         * is null, and everything after displayName keeps its default.
         */
        fun create(
            acknowledgementKey:String?,
            conversationId:String?,
            chatId:String,
            messageType:MessageType,
            status:MessageStatus,
            msgId:Long,
            uniqueID:String,
            message:String?,
            serverTime:Long,
            clientTime:Long,
            sender:String?,
            senderName:String?):Message {
            return Message(
                acknowledgementKey,conversationId,chatId,messageType,status,msgId.toString(),uniqueID,message,null,serverTime,clientTime,sender,senderName,senderName
            )
        }
        /**
         * Same as create, but acknowledgementKey must be non-null here. The positional list also
         * passes null for sequenceId, rChatId and attachment to reach meta.
         */
        fun createWithMeta(
            acknowledgementKey:String,
            conversationId:String?,
            chatId:String,
            messageType:MessageType,
            status:MessageStatus,
            msgId:Long,
            uniqueID:String,
            message:String?,
            serverTime:Long,
            clientTime:Long,
            sender:String?,
            senderName:String?,
            meta:Meta?):Message {
            return  Message(
                acknowledgementKey,conversationId,chatId,messageType,status,msgId.toString(),uniqueID,message,null,serverTime,clientTime,sender,senderName,senderName,null,null,null,meta
            )
        }
        /**
         * Same positional pattern as createWithMeta, with meta passed as null so that
         * respondedMessage lands in its slot.
         */
        fun createWithRespondedMessage(
            acknowledgementKey:String,
            conversationId:String?,
            chatId:String,
            messageType:MessageType,
            status:MessageStatus,
            msgId:Long,
            uniqueID:String,
            message:String?,
            serverTime:Long,
            clientTime:Long,
            sender:String?,
            senderName:String?,
            respondedMessage:RespondedMessage?):Message {
            return  Message(
                acknowledgementKey,conversationId,chatId,messageType,status,msgId.toString(),uniqueID,message,null,serverTime,clientTime,sender,senderName,senderName,null,null,null,null,respondedMessage
            )
        }

    }
    enum class ScrollPosition{
        Top,Bottom
    }

    // Falls back to the formatted client time while no label has been set.
    var timeLabel: String? = null
        get() = field ?: TimeUtils.formatTime(clientTime) ?: ""

    enum class MessageMode{
        @SerializedName("trigger") Trigger
    }

    // Because meta is a val, the compiler smart-casts it after the first check. A null
    // isFormMessage counts as false, and an empty suggestions list still yields true.
    fun hasSuggestions():Boolean {
        return meta?.isFormMessage == true && meta.suggestions != null
    }
    fun processBotMeta():Boolean {
        if(isBot) {
            meta?.inputCard
        }
        return false
    }
    enum class MessageStatus {
        @SerializedName ("sending") Sending,
        @SerializedName("uploading") Uploading,
        @SerializedName("sent") Sent,
        @SerializedName("failure") Failure;

        companion object MessageStatusFactory {
            /**
             * The match is exact and case-sensitive, and any unmatched string becomes Failure, so
             * "Sent" or "failed" both give Failure. Gson does not use this function: on its own it
             * maps an unknown status string to null.
             */
            fun fromValue(value:String):MessageStatus {
                return when(value) {
                    "sending" -> MessageStatus.Sending
                    "uploading" -> MessageStatus.Uploading
                    "sent" -> MessageStatus.Sent
                    else -> MessageStatus.Failure
                }
            }
        }

    }
    // Each constant's value repeats its @SerializedName key, so renaming one without the other
    // makes fromValue and Gson disagree.
    enum class MessageType(val value:String) {
        @SerializedName("question") Question("question"),
        @SerializedName("text") Text("text"),
        @SerializedName("image") Image("image"),
        @SerializedName("audio") Audio("audio"),
        @SerializedName("video") Video("video"),
        @SerializedName("file") File("file"),
        @SerializedName("info") InfoMessage("info"),
        @SerializedName("feedback") Feedback("feedback"),
        @SerializedName ("applogs") RequestLog("applogs"),
        @SerializedName("inline_form") InlineForm("inline_form"),
        @SerializedName("article") Article("article"),
        @SerializedName("select") WidgetSingleSelection("select"),
        @SerializedName("happiness-rating") WidgetHappinessRating("happiness-rating"),
        @SerializedName("like") WidgetLikeRating("like"),
        @SerializedName ("multiple-select") WidgetMultiSelect("multiple-select"),
        @SerializedName ("calendar") WidgetCalendar("calendar"),
        @SerializedName ("star-rating") WidgetStarRating("star-rating"),
        @SerializedName ("range-calendar") WidgetRangeCalendar("range-calendar"),
        @SerializedName("timeslots") WidgetTimeslots("timeslots"),
        @SerializedName("date-timeslots") WidgetDateTimeslots("date-timeslots"),
        @SerializedName ("widget_location") WidgetLocation("widget_location"),
        @SerializedName ("slider") WidgetSlider("slider"),
        @SerializedName ("range-slider") WidgetRangeSlider("range-slider"),
        @SerializedName ("name") WidgetInputName("name"),
        @SerializedName ("email") WidgetInputEmail("email"),
        @SerializedName ("tel") WidgetInputTelephone("tel"),
        @SerializedName("url") WidgetInputUrl("url"),
        @SerializedName("drop-down") WidgetInputDropdown("drop-down"),
        @SerializedName("password") WidgetInputPassword("password"),
        @SerializedName("images") WidgetImage("images"),
        @SerializedName ("links") WidgetLinks("links"),
        @SerializedName ("articles") WidgetArticles("articles"),
        @SerializedName("single-product") WidgetSingleProduct("single-product"),
        @SerializedName("multiple-product") WidgetMultipleProduct("multiple-product"),
        @SerializedName("suggestions") WidgetSuggestions("suggestions"),
        @SerializedName("widget_video") WidgetVideo("widget_video"),
        @SerializedName("location") Location("location"),
        @SerializedName("skip") Skip("skip"),
        @SerializedName("reopen_question") ReopenQuestion("reopen_question"),
        @SerializedName("load_more") LoadMore("load_more");

        companion object MessageTypeFactory {
            /**
             * Holds seven types, including Question, Text and Location alongside the media and
             * file types.
             */
            val attachmentTypes = listOf(Question,Text, Image,Audio,Video,File,Location)
            /**
             * Unknown strings fall back to Text, for example "carousel" gives Text. "visitor_name"
             * maps to WidgetInputName only here, because Gson knows just "name" for that constant
             * and reads "visitor_name" as null.
             */
            fun fromValue(value:String):MessageType {
                return when(value) {
                    "question" -> MessageType.Question
                    "text" -> MessageType.Text
                    "image" -> MessageType.Image
                    "audio" -> MessageType.Audio
                    "video" -> MessageType.Video
                    "file" -> MessageType.File
                    "info" -> MessageType.InfoMessage
                    ("feedback") -> MessageType.Feedback
                    "applogs" -> MessageType.RequestLog
                    "inline_form" -> MessageType.InlineForm
                    ("article") -> MessageType.Article
                    "select" -> MessageType.WidgetSingleSelection
                    "happiness-rating" -> MessageType.WidgetHappinessRating
                    "like" -> MessageType.WidgetLikeRating
                    ("multiple-select") -> MessageType.WidgetMultiSelect
                    ("calendar") -> MessageType.WidgetCalendar
                    ("star-rating") -> MessageType.WidgetStarRating
                    ("range-calendar") -> MessageType.WidgetRangeCalendar
                    ("timeslots") -> MessageType.WidgetTimeslots
                    ("date-timeslots") -> MessageType.WidgetDateTimeslots
                    ("widget_location") -> MessageType.WidgetLocation
                    ("slider") -> MessageType.WidgetSlider
                    ("range-slider") -> MessageType.WidgetRangeSlider
                    "name","visitor_name" -> MessageType.WidgetInputName
                    ("email") -> MessageType.WidgetInputEmail
                    ("tel") -> MessageType.WidgetInputTelephone
                    ("url") -> MessageType.WidgetInputUrl
                    "drop-down" -> MessageType.WidgetInputDropdown
                    "password" -> MessageType.WidgetInputPassword
                    ("images") -> MessageType.WidgetImage
                    ("links") -> MessageType.WidgetLinks
                    ("articles") -> MessageType.WidgetArticles
                    ("single-product") -> MessageType.WidgetSingleProduct
                    ("multiple-product") -> MessageType.WidgetMultipleProduct
                    ("suggestions") -> MessageType.WidgetSuggestions
                    "widget_video" -> MessageType.WidgetVideo
                    "location" -> MessageType.Location
                    "skip" -> MessageType.Skip
                    "reopen_question" -> MessageType.ReopenQuestion
                    "load_more" -> MessageType.LoadMore
                    else -> MessageType.Text
                }
            }
            /**
             * This is a membership test on attachmentTypes: Image gives true, while WidgetImage
             * and InfoMessage give false.
             */
            @JvmStatic
            fun isAttachmentType(type:MessageType):Boolean {
                return attachmentTypes.contains(type)
            }
        }

    }

    // The chat rows (app/chat/view): the names they read these values under, and the marks their adapter gives
    val messageId: String get() = id
    // These read id and isRead unchanged, under the names the rows use.
    val readStatus: Boolean? get() = isRead

    // Returns a copy with the row marks set and previousMessageTime replacing its default of -2.
    // As with the other copies, timeLabel is not carried over and reverts to its fallback.
    fun withPosition(isFirst: Boolean, isLast: Boolean, previousTime: Long): Message =
        copy(isFirstMessage = isFirst, isLastMessage = isLast, previousMessageTime = previousTime)
}
