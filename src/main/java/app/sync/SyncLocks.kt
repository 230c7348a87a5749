package app.sync

import kotlinx.coroutines.sync.Mutex

/** The locks that keep updates of one kind in order. */
object SyncLocks {

    /** Conversation rows: the live events change them one at a time. */
    object Conversations {
        /**
         * Mutex is not reentrant: a holder that locks it again waits forever.
         */
        val mutex = Mutex()
    }
}
