package scopes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The SDK's background scope, for work that outlives the screen that starts it. Its work runs one piece at a time in
 * the order it was launched, so state updates launched one after another (e.g. transfer progress) apply in order.
 */
object AppScopeProvider {
    /**
     * With SupervisorJob a failing coroutine cancels neither the scope nor the others in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    @JvmStatic
    fun getScope(): CoroutineScope = scope
}
