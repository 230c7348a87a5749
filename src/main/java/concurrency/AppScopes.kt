package concurrency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/** The SDK's coroutine scopes: background work that outlives a screen, and the jobs to cancel at a session's end. */
object AppScopes {
    /**
     * Under the SupervisorJob one failing child does not cancel its siblings; the work runs on the
     * IO dispatcher.
     */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmStatic
    fun getBackgroundScope(): CoroutineScope = background

    /** The jobs that stop when the session ends. */
    object JobRegistry {
        private val jobs = ArrayList<Job>()

        @Synchronized
        fun register(job: Job) {
            // Finished jobs are dropped on each register so the list does not grow.
            jobs.removeAll { it.isCompleted }
            jobs.add(job)
        }

        @Synchronized
        fun cancelAll() {
            jobs.forEach { it.cancel() }
            // Emptied after cancelling, so the cancelled jobs are not held.
            jobs.clear()
        }
    }
}
