package app.context

import api.ApiConfig
import android.content.Context
import app.chat3.ChatSession
import com.google.gson.Gson
import com.zoho.livechat.android.provider.MobilistenInitProvider
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The SDK's shared services: its Gson and its Retrofit client of the server. */
object AppContextProvider {
    private val gson = Gson()
    /**
     * Cached client: null until the first call, and replaced whenever the configured address
     * changes.
     */
    private var apiClient: Retrofit? = null

    @JvmStatic
    fun serializer(): Gson = gson

    @JvmStatic
    fun getJsonParser(): Gson = gson

    @JvmStatic
    fun getGson(): Gson = gson

    /**
     * The Retrofit client of the server at ApiConfig's address (made again when the address changes); each request
     * carries the headers ChatSession.addHeaders gives a connection.
     */
    @JvmStatic
    @Synchronized
    fun getApiClient(): Retrofit {
        // Retrofit needs a base URL ending in "/". The same string is compared with the cached
        // client's, so both must be built alike.
        val baseUrl = ApiConfig.getBaseUrl() + "/"
        apiClient?.takeIf { it.baseUrl().toString() == baseUrl }?.let { return it }
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            // A header is added only when its value is non-null. header() replaces any header of
            // the same name already on the request.
            ChatSession.getAppKey()?.let { request.header("x-appkey", it) }
            ChatSession.getAccessKey()?.let { request.header("x-accesskey", it) }
            ChatSession.getVisitorId()?.let { request.header("x-visitor-id", it) }
            chain.proceed(request.build())
        }.build()
        return Retrofit.Builder().baseUrl(baseUrl).client(client)
            .addConverterFactory(GsonConverterFactory.create(gson)).build().also { apiClient = it }
    }

    // The chat rows and their dialogs

    @JvmStatic
    fun getSerializer(): Gson = gson

    @JvmStatic
    fun getInstance(): Gson = gson

    /** The host app's context. */
    @JvmStatic
    fun getContext(): Context = MobilistenInitProvider.getAppContext()
}
