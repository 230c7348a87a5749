package flow.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/**
 * Forwards every resumption to [delegate] but reports its own [context],
 * and exposes the delegate as its caller frame when it is one.
 */
internal class ContextContinuation<T> constructor(
    private val delegate: Continuation<T>,
    override val context: CoroutineContext
) : Continuation<T> by delegate, CoroutineStackFrame {
    /**
     * Debug stack walking skips this wrapper and continues at the delegate, when the delegate is
     * itself a stack frame.
     */
    override val callerFrame: CoroutineStackFrame?
        get() = delegate as? CoroutineStackFrame

    /**
     * Null means this wrapper adds no element to recovered coroutine stack traces.
     */
    override fun getStackTraceElement(): StackTraceElement? = null
}
