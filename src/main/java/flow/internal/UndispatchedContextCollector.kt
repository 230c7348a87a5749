package flow.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector

internal class UndispatchedContextCollector<T>(
    collector: FlowCollector<T>,
    private val context: CoroutineContext,
) : FlowCollector<T> {
    /**
     * Taken from context once at construction, so every emit reuses the same thread-context state.
     */
    private val threadContextState = threadContextElements(context)

    // Forwards each value to the downstream collector; created once and reused for every emit
    private val emitRef: suspend (T) -> Unit = { value: T ->
        collector.emit(value)
    }

    override suspend fun emit(value: T) {
        // Each value reaches the collector under context, through the shared emitRef.
        withContextUndispatched(context, value, threadContextState, emitRef)
    }
}
