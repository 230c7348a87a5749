/*
 * Uploads debug information to the remote API and maps the HTTP outcome to a SalesIQResponse. One
 * shared instance comes from a double-checked singleton, and its API client is created on first
 * use. logDebugInfo builds a multipart form, sends it, then returns success, a parsed failure, or
 * an exception.
 */
package app.remote

import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.parseError
import app.util.StreamUtils
import app.context.AppContextProvider
import okhttp3.MultipartBody
import app.prefs.AppPreferences
import app.util.TimeUtils

class CommonRemoteDataSource {

    /**
     * Created on first access, so no API client is requested until a request is made.
     */
    private val api: RemoteApi by lazy {
        AppContextProvider.getApiClient().create(RemoteApi::class.java)
    }

    suspend fun logDebugInfo(
        screenName: String,
        vararg subjectDescription: Pair<String, String>,
    ): SalesIQResponse<Unit> {
        // runCatching is inline, so each return inside exits logDebugInfo directly, while anything
        // thrown is captured in result.
        val result = runCatching {
            val multipartBuilder: MultipartBody.Builder = MultipartBody.Builder()
            // Pairs with an invalid key or value are dropped, and a repeated key overwrites, so
            // ("a","1"),("a","2") yields {"a":"2"}.
            val subject = JsonObject().apply {
                subjectDescription
                    .filter { (key, value) -> StreamUtils.isValid(key) && StreamUtils.isValid(value) }
                    .forEach { (key, value) -> this.addProperty(key, value) }
            }
            multipartBuilder.addPart(MultipartBody.Part.createFormData("subject", subject.toString()))
            multipartBuilder.addPart(MultipartBody.Part.createFormData("logonly", "true"))
            // The stored debug info is inserted as raw text inside a JSON array, so it must
            // already be valid JSON for the log field to parse.
            multipartBuilder.addPart(MultipartBody.Part.createFormData("log", "[{\"info\":${AppPreferences.getDebugInfo()}}]"))
            multipartBuilder.addPart(MultipartBody.Part.createFormData("nocache", TimeUtils.getCurrentTime().toString()))
            val response = api.logDebugInfo(screenName, multipartBuilder.build())

            if (response.isSuccessful) {
                val restResponse = response.body()
                if (restResponse != null) {
                    return try {
                        // With data present, success carries the more-data flag and response
                        // headers; with null data, only the status code.
                        restResponse.data.takeIf { it != null }
                            ?.let {
                                SalesIQResponse.success(
                                    restResponse.data,
                                    response.code(),
                                    restResponse.isMoreDataAvailable,
                                    response.raw().headers.toMap()
                                )
                            }
                            ?: SalesIQResponse.success(null, response.code())
                    } catch (e: Throwable) {
                        // If building the success throws, the response is parsed as an error; with
                        // no parsable error, the body's string form becomes the exception.
                        var responseException = parseError(response, AppContextProvider.getJsonParser())
                        if (responseException != null) {
                            val salesiqResponse: SalesIQResponse<Unit>? = SalesIQResponse.failure(responseException, response.code())
                            if (salesiqResponse != null) return salesiqResponse
                        }
                        return SalesIQResponse.exception(Exception(restResponse.toString()))
                    }
                }
                // A successful response with no body still counts as success with null data.
                return SalesIQResponse.success(null, response.code())
            }
            // A null error body skips this block and falls through to the generic exception below.
            response.errorBody()?.let { errorBody ->
                var responseException = parseError(response, AppContextProvider.getJsonParser())
                if (responseException != null) {
                    val salesiqResponse = SalesIQResponse.failure(responseException, response.code())
                    if (salesiqResponse != null) return salesiqResponse
                }
                return SalesIQResponse.exception(Exception(errorBody.toString()))
            }
        }
        // Reached when the request threw or failed without an error body
        return SalesIQResponse.exception(result.exceptionOrNull() ?: Exception())
    }

    companion object {

        @Volatile
        private var instance: CommonRemoteDataSource? = null
        private val lock = Any()

        fun getInstance(): CommonRemoteDataSource = (instance) ?: synchronized(lock) {
            instance ?: CommonRemoteDataSource().also { instance = it }
        }
    }
}
