package app.chat2

import app.di.AppContextProvider
import app.json.JsonHelper

/**
 * Hands out the shared JsonHelper from AppContextProvider on each call, never a new instance.
 */
internal object InstanceSupplier : Function0<JsonHelper> {
    override fun invoke(): JsonHelper {
        return AppContextProvider.getGson()
    }
}
