package app.chat2

import app.context.AppContextProvider
import com.google.gson.Gson

/**
 * Hands out the shared Gson from AppContextProvider on each call, never a new instance.
 */
internal object InstanceSupplier : Function0<Gson> {
    override fun invoke(): Gson {
        return AppContextProvider.getGson()
    }
}
