package com.zoho.livechat.android.modules.common.data.remote.responses

import app.result.ApiResult
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import retrofit2.Response

/**
 * The outcome of a call to the server: its data on success, with the HTTP code, the more-data flag and the
 * headers; the server's error ({"error": {"code", "message"}}) or the exception that ended it otherwise.
 */
class SalesIQResponse<out T> private constructor(
    val isSuccess: Boolean,
    val data: T?,
    val code: Int,
    val hasMore: Boolean,
    val headers: Map<String, String>,
    val error: Error?,
    val exception: Throwable?
) {

    /** The same outcome carrying other data. */
    fun <R> copy(data: R): SalesIQResponse<R> = SalesIQResponse(isSuccess, data, code, hasMore, headers, error, exception)

    /** The server's error body. */
    class Error(val errorResponse: ErrorResponse) : Exception(errorResponse.error.message) {
        // Mirrors the error body's JSON; Gson fills these fields by their serialized names.
        data class ErrorResponse(@SerializedName("error") val error: Error) {
            data class Error(@SerializedName("code") val code: Int, @SerializedName("message") val message: String)
        }
    }

    companion object {
        /**
         * A success with no more data and no headers.
         */
        @JvmStatic
        fun <T> success(data: T?, code: Int): SalesIQResponse<T> = success(data, code, false, emptyMap())

        @JvmStatic
        fun <T> success(data: T?, code: Int, hasMore: Boolean, headers: Map<String, String>): SalesIQResponse<T> =
            SalesIQResponse(true, data, code, hasMore, headers, null, null)

        /**
         * error is set only when the throwable is the server's Error; code defaults to -1.
         */
        @JvmStatic
        fun failure(throwable: Throwable, code: Int = -1): SalesIQResponse<Nothing> =
            SalesIQResponse(false, null, code, false, emptyMap(), throwable as? Error, throwable)

        /**
         * Same as failure with code -1.
         */
        @JvmStatic
        fun exception(exception: Throwable): SalesIQResponse<Nothing> = failure(exception)
    }
}

/**
 * A success keeps only its data; code, hasMore and headers are dropped.
 */
fun <T> SalesIQResponse<T>.toApiResult(): ApiResult<T> =
    if (isSuccess) ApiResult.success(data) else ApiResult.failure(exception ?: Exception("HTTP $code"))

/** The server's error of a failed response, or null when its body is not one. */
fun parseError(response: Response<*>, parser: Gson): SalesIQResponse.Error? = runCatching {
    // Gson can leave error null despite its type when the body lacks it, so it is checked; any
    // exception gives null.
    parser.fromJson(response.errorBody()?.string(), SalesIQResponse.Error.ErrorResponse::class.java)
        ?.takeIf { it.error != null }?.let { SalesIQResponse.Error(it) }
}.getOrNull()
