package app.form;

/**
 * Receives the outcome of a transcript email request that did not return 204.
 */
public interface ExportCallback {
    /**
     * Transcript email callback
     * @param chatId - Chat ID
     * @param errorCode - Error code
     */
    void onResult(String chatId, int errorCode);
}
