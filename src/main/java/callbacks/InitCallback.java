package callbacks;

/** Told whether SalesIQ.init could start the SDK. */
public interface InitCallback {
    void onSuccess();

    /**
     * Called instead of onSuccess; code and message tell why.
     */
    void onFailure(int code, String message);
}
