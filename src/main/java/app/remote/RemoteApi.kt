package app.remote

import app.network.ApiEndpoint
import app.rest.RestResponse
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/** The server's calls that no area owns. */
interface RemoteApi {

    /** Uploads a debug log of the app whose portal (screen name) is given. */
    @POST("visitor/v2/{screen_name}/debuglogs")
    @ApiEndpoint
    suspend fun logDebugInfo(@Path("screen_name") screenName: String, @Body body: MultipartBody): Response<RestResponse<Unit>>
}
