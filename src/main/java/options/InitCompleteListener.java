package options;

/** Told once when SalesIQ.init has started the SDK. */
public interface InitCompleteListener {
    /**
     * Takes no arguments: it reports only that init has started, with no result.
     */
    void onComplete();
}
