/*
 * Shows a short toast explaining a failed transfer, chosen by its result code.
 */
package app.chat2

import android.widget.Toast
import app.livechat.StringIds
import app.transfer.TransferResult

internal fun ChatFragment.showTransferResult(
    transferResult: Int
) {
    // Two codes get specific text, and every other value falls back to the generic failure string.
    val messageId = when (transferResult) {
        TransferResult.NO_ONLINE_USER_IN_DEPARTMENT.code ->
            StringIds.transferNoOnlineUser

        TransferResult.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code ->
            StringIds.transferAlreadyInProgress

        else ->
            StringIds.transferFailed
    }

    Toast.makeText(
        context,
        getString(messageId),
        Toast.LENGTH_SHORT
    ).show()
}
