package views

/** The countdown of the wait for an operator: a ChatCountdownTimer. */
typealias WaitingTimer = ChatCountdownTimer
