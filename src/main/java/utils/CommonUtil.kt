package utils

import android.view.View
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import app.chat3.ChatSession

/** Checks and helpers the chat screen shares. */
object CommonUtil {

    fun getInteger(value: Long): Long = ChatSession.getInteger(value).toLong()

    fun getPrivacyPolicyUrl(): String? = ChatSession.getPrivacyPolicyUrl()

    fun hideKeyboard(view: View?) = ChatSession.hideKeyboard(view)

    /** Whether a bot answers the app's new chats. */
    fun isBotEnabled(): Boolean = ChatSession.asBoolean(ChatSession.getConfigData()["bot_enabled"])

    fun isConsentRequired(): Boolean = ChatSession.isConsentRequired()

    /**
     * Read from the config's "consent_required" entry, apart from isConsentRequired() above.
     */
    fun isGdprEnabled(): Boolean = ChatSession.asBoolean(ChatSession.getConfigData()["consent_required"])

    fun isProactiveChatEnabled(): Boolean = ChatSession.isProactiveEnabled()

    fun log(error: Throwable) = ChatSession.logException(error)

    /** Opens the link from the screen of the fragment. */
    fun openUrl(url: String?, fragment: Fragment) {
        // A null link opens nothing; the fragment is not used to open it.
        url?.let { ChatSession.openUrl(it) }
    }

    /** A text with HTML entities and tags as plain text. */
    fun unescapeHtml(text: String?): String? = text?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() }
}
