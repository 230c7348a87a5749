package listeners;

/** Told each second of a chat's countdown (views.ChatCountdownTimer): the seconds left. */
public interface ChatTimerListener {

    /**
     * Called once a second; secondsLeft falls by one each tick.
     */
    void onTick(int secondsLeft);
}
