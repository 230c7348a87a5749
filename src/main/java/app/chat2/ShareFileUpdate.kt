/*
 * Refreshes the fragment's status message; run on the main thread before chunked uploads.
 */
package app.chat2

internal class ShareFileUpdate(
    private val chatFragment: ChatFragment
) {
    fun invokeSuspend() {
        chatFragment.setStatusMessage()
    }
}
