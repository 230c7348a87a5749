package app.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

/** The SDK's scope on the main thread. */
object MainThreadScope {
    /**
     * With a SupervisorJob, one failing coroutine cancels neither the scope nor its other
     * coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @JvmStatic
    fun scope(): CoroutineScope = scope

    object Locks {
        /** The live messages: handled one at a time. */
        val messagesMutex = Mutex()
    }
}
