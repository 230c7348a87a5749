package dialogs

import android.os.Handler
import android.os.Looper
import app.chat3.ChatSession
import app.chat3.DepartmentUtils
import app.http.HttpUtils
import app.livechat.SalesIQ
import app.livechat.R
import app.state.ChatAgent

/**
 * Offers the other departments of the app for a chat that a bot answers; the one picked takes over the chat (POST
 * .../conversations/{chat}/transfer). The callback hears the department and the server's HTTP status, on the main
 * thread; closing the dialog tells it nothing.
 */
class DepartmentPickerDialog(
    private val departmentId: String?,
    private val departmentName: String?,
    private val chatId: String?,
    private val callback: (ChatAgent?, Int) -> Unit
) {
    fun show() {
        // Without a current activity nothing is shown and the callback is never called.
        val activity = SalesIQ.getApplicationManager()?.currentActivity ?: return
        // The chat's own department is left out of the choices.
        val departments = DepartmentUtils.getDepartments().filter { it.id != departmentId }
        DialogUtils.createBuilder(activity)
            .setTitle(R.string.transfer_title)
            .setItems(departments.map { it.name }.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                // which indexes the filtered list, in the same order as the names shown.
                transfer(departments[which])
            }
            .show()
    }

    private fun transfer(department: ChatAgent) {
        val main = Handler(Looper.getMainLooper())
        // The request runs off the main thread.
        Thread {
            val code = try {
                HttpUtils.send(
                    "POST", "/visitor/v2/${ChatSession.getScreenName()}/conversations/$chatId/transfer",
                    mapOf("department_id" to department.id)
                ).let { if (it.isSuccess) it.status else it.errorCode() }
            } catch (e: Exception) {
                ChatSession.logException(e)
                // A thrown exception still reaches the callback, with the code 600.
                600
            }
            // Posted to the main thread so the callback may touch views.
            main.post { callback(department, code) }
        }.start()
    }
}
