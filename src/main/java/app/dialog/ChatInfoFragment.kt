/*
 * Builds a padded TextView in code, with no layout file, from the chat that the "chid" argument
 * names.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.chat3.ChatSession
import app.prefs.AppPreferences

/** The details of a chat (argument "chid"): its question, its department and who answers it. */
class ChatInfoFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val chat = ChatSession.getChat(arguments?.getString("chid"))
        val padding = AppPreferences.dpToPx(16f)
        return TextView(inflater.context).apply {
            setPadding(padding, padding, padding, padding)
            // Null fields are dropped, so no blank lines appear; a chat with none of these fields,
            // or no chat at all, leaves the text empty.
            text = listOfNotNull(chat?.question, chat?.departmentName, chat?.attenderName).joinToString("\n")
        }
    }
}
