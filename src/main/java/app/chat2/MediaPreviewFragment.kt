/*
 * Builds a full-screen black view of one message's downloaded image, looked up from the message
 * store by the chat and message ids in the arguments, with a white caption above it.
 */
package app.chat2

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.context.AppContextProvider
import app.mappers.toMessage
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import kotlinx.coroutines.runBlocking
import messageslocal.ChatRepository

/**
 * A message's image, full screen: arguments "chat_id" and "message_id" name the message, whose downloaded file is
 * shown, with "display_name" (who sent it) above it.
 */
class MediaPreviewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // Reads the message synchronously, so onCreateView waits for the repository; a missing
        // message or file path leaves the image empty.
        val message = runBlocking {
            ChatRepository().getMessage(null, arguments?.getString("chat_id"), null, arguments?.getString("message_id")).data
        }?.toMessage(MobilistenInitProvider.application(), AppContextProvider.serializer())
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(android.graphics.Color.BLACK)
            // A clickable layout takes the taps, so they do not reach views beneath this
            // full-screen fragment.
            isClickable = true
            addView(TextView(context).apply {
                setTextColor(android.graphics.Color.WHITE)
                text = arguments?.getString("display_name")
            })
            // Height 0 with weight 1 gives the image all space left under the caption.
            addView(ZoomableImageView(context).apply {
                message?.extras?.localFilePath?.let { setImageBitmap(BitmapFactory.decodeFile(it)) }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }
}
