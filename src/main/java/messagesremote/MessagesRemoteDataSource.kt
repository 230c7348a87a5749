/*
 * Talks to the server's message endpoints: MessagesApi declares the Retrofit calls, and api builds
 * it from the shared client each time it is read. call runs each request and turns the outcome
 * into a SalesIQResponse. A success carries the body's data, the code, the more-data flag and the
 * headers; an error status carries the parsed error, and a thrown exception its own result.
 * sendMessage builds a multipart form and wraps each file in ProgressBody, which counts bytes as
 * they are written and reports percentages.
 */
package messagesremote

import app.context.AppContextProvider
import app.network.ApiEndpoint
import app.rest.RestResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.parseError
import kotlinx.coroutines.CancellationException
import messageentities.ContentType
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer
import okio.source
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import java.io.File

/** The server's messages: listed by page, sent (with files, reporting upload progress) and marked read. */
class MessagesRemoteDataSource {

    internal interface MessagesApi {
        @GET("visitor/v2/{screen_name}/conversations/{conversation_id}/messages")
        @ApiEndpoint
        suspend fun getMessages(
            @Path("screen_name") screenName: String, @Path("conversation_id") conversationId: String,
            @Query("limit") limit: Int, @Query("from_time") fromTime: Long?, @Query("to_time") toTime: Long?,
            @Query("from") from: String?
        ): Response<RestResponse<List<RemoteMessage>>>

        @GET("visitor/v2/{screen_name}/messages")
        @ApiEndpoint
        suspend fun getMessagesByZldt(@Path("screen_name") screenName: String, @Query("zldt") zldt: String):
            Response<RestResponse<List<RemoteMessage>>>

        @PUT("visitor/v2/{screen_name}/conversations/{chat_id}/messages/{message_id}/read")
        @ApiEndpoint
        suspend fun readMessage(
            @Path("screen_name") screenName: String, @Path("chat_id") chatId: String, @Path("message_id") messageId: String
        ): Response<RestResponse<Unit>>

        @POST("visitor/v2/{screen_name}/conversations/{conversation_id}/messages")
        @ApiEndpoint
        suspend fun sendMessage(
            @Path("screen_name") screenName: String, @Path("conversation_id") conversationId: String, @Body body: MultipartBody
        ): Response<RestResponse<Unit>>
    }

    /**
     * A new proxy is created on every access.
     */
    private val api: MessagesApi get() = AppContextProvider.getApiClient().create(MessagesApi::class.java)

    private suspend fun <T> call(request: suspend () -> Response<RestResponse<T>>): SalesIQResponse<T> = try {
        val response = request()
        // A missing body gives null data, and a missing isMoreDataAvailable counts as false.
        if (response.isSuccessful) {
            SalesIQResponse.success(
                response.body()?.data, response.code(), response.body()?.isMoreDataAvailable == true, response.headers().toMap()
            )
        } else {
            // When parseError yields nothing, the failure is a plain exception naming the status,
            // such as "HTTP 404".
            SalesIQResponse.failure(
                parseError(response, AppContextProvider.getJsonParser()) ?: Exception("HTTP ${response.code()}"), response.code()
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine stops it, instead of ending as an exception
        // result.
        throw e
    } catch (e: Exception) {
        SalesIQResponse.exception(e)
    }

    /** A page of the conversation's messages, oldest first: after fromTime, before toTime, the newest ones when from is "bottom". */
    suspend fun getMessages(screenName: String, conversationId: String, limit: Int, fromTime: Long?, toTime: Long?, from: String?) =
        call { api.getMessages(screenName, conversationId, limit, fromTime, toTime, from) }

    suspend fun getMessagesByZldt(screenName: String, zldt: String) = call { api.getMessagesByZldt(screenName, zldt) }

    suspend fun readMessage(screenName: String, chatId: String, messageId: String) = call { api.readMessage(screenName, chatId, messageId) }

    /** Sends a visitor's message, with its files when given; each file's upload reports its percent through onProgress. */
    suspend fun sendMessage(
        screenName: String, conversationId: String, clientMessageId: String, visitorId: String?, accessToken: String?,
        comment: String?, respondedMessage: String?, files: List<File>?, fileName: String?, contentType: ContentType, url: String?,
        onProgress: (String, Int?) -> Unit
    ): SalesIQResponse<Unit> = call {
        // client_message_id is always sent; each other field is added only when it is non-null.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("client_message_id", clientMessageId)
        listOf("visitor_id" to visitorId, "access_token" to accessToken, "message" to comment, "responded_message" to respondedMessage,
            "url" to url).forEach { (name, value) -> value?.let { body.addFormDataPart(name, it) } }
        files?.forEach { file ->
            body.addFormDataPart("file", fileName ?: file.name, ProgressBody(file, contentType.mimeType.toMediaTypeOrNull()) {
                // Passes clientMessageId with each percent so the caller can tell which message
                // the progress belongs to.
                onProgress(clientMessageId, it)
            })
        }
        api.sendMessage(screenName, conversationId, body.build())
    }

    private class ProgressBody(private val file: File, private val type: MediaType?, private val onProgress: (Int) -> Unit) :
        RequestBody() {
        override fun contentType() = type

        /**
         * File.length() is 0 for a missing file, and OkHttp sends this as the body's size.
         */
        override fun contentLength() = file.length()

        override fun writeTo(sink: BufferedSink) {
            // Raised to 1 so an empty file does not divide by zero. Example: a 20000-byte file
            // read in 8192-byte chunks reports 40, 81 and then 100.
            val length = contentLength().coerceAtLeast(1)
            var sent = 0L
            file.source().buffer().use { source ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    sink.write(buffer, 0, read)
                    sent += read
                    onProgress((sent * 100 / length).toInt())
                }
            }
        }
    }
}
