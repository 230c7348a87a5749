package app.chat2

import app.context.AppContextProvider
import com.google.gson.Gson as JsonHelper

/**
 * Hands out the shared JsonHelper from AppContextProvider on each call, never a new instance.
 */
internal object InstanceSupplier : Function0<JsonHelper> {
    override fun invoke(): JsonHelper {
        return AppContextProvider.getGson()
    }
}
