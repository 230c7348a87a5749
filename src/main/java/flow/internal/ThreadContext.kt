package flow.internal

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/** The thread-context elements of [context], counted once so that each emit can reuse them. */
internal fun threadContextElements(context: CoroutineContext): Any =
    context.fold(0) { count, element -> if (element is ThreadContextElement<*>) count + 1 else count }

/**
 * Runs [block] with [value] in [newContext] without dispatching: the thread-context elements of the new context are
 * installed around the call and the continuation reports [newContext] through [ContextContinuation].
 */
internal suspend fun <T, V> withContextUndispatched(
    newContext: CoroutineContext,
    value: V,
    countOrElement: Any,
    block: suspend (V) -> T
): T = suspendCoroutineUninterceptedOrReturn { uCont ->
    @Suppress("UNCHECKED_CAST")
    val elements = if (countOrElement == 0) emptyList() else
        newContext.fold(emptyList<ThreadContextElement<Any?>>()) { list, element ->
            if (element is ThreadContextElement<*>) list + (element as ThreadContextElement<Any?>) else list
        }
    // One state per element, in the same order, so each restore below gets the state its own
    // update returned.
    val states = elements.map { it.updateThreadContext(newContext) }
    try {
        // Starts the block on this thread with no dispatch; if it suspends, this returns at once
        // and the thread context is still restored below.
        block.startCoroutineUninterceptedOrReturn(value, ContextContinuation(uCont, newContext))
    } finally {
        // Restores in reverse of install order, and in finally so a throwing block still leaves
        // the thread as it found it.
        elements.indices.reversed().forEach { elements[it].restoreThreadContext(newContext, states[it]) }
    }
}
