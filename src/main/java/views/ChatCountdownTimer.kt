package views

import android.os.CountDownTimer
import listeners.ChatTimerListener
import listeners.QueueTimerListener

/**
 * A countdown of the chat screen (the queue, the wait for an operator, the chat's end): each second its listener hears
 * the seconds left (ChatTimerListener.onTick) and, when it shows a wait, the time left (QueueTimerListener).
 */
class ChatCountdownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    /**
     * Untyped, so one timer can serve either listener interface or both; any other object hears
     * nothing.
     */
    private var listener: Any? = null

    fun setListener(listener: Any?): ChatCountdownTimer {
        this.listener = listener
        return this
    }

    /**
     * Seconds are rounded down: 2999 ms left is reported as 2.
     */
    override fun onTick(millisUntilFinished: Long) {
        (listener as? ChatTimerListener)?.onTick((millisUntilFinished / 1000).toInt())
        (listener as? QueueTimerListener)?.updateWaitTimer(millisUntilFinished)
    }

    /**
     * Ends with a tick of 0, since onTick is not called at zero; the queue listener gets no last
     * update.
     */
    override fun onFinish() {
        (listener as? ChatTimerListener)?.onTick(0)
    }
}
