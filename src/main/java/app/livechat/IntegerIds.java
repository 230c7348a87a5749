package app.livechat;

/** Integer resource IDs. */
public final class IntegerIds {
    /**
     * This is the resource id, not the number. Read the value with getResources().getInteger().
     */
    public static final int waitTime = R.integer.waitTime;
}
