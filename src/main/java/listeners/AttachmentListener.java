package listeners;

import android.widget.ImageView;

import app.chat.Message;

/** Told when the visitor opens a message's image. */
public interface AttachmentListener {

    /**
     * imageView is the tapped view that shows the message's image.
     */
    void showMessageDetails(ImageView imageView, Message message);
}
