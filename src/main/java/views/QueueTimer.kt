package views

/** The queue's countdown: a ChatCountdownTimer. */
typealias QueueTimer = ChatCountdownTimer
