package listeners;

import android.widget.ImageView;

import java.io.File;

import app.chat.Message;

/**
 * Told of the taps on the chat rows (app.chat.view) that open, download or act on a message's content; the chat
 * screen implements it and hands it to the rows' adapter (app.chat2.FormService).
 */
public interface ItemClickHandler {

    /** A video of the message is downloaded and ready to play. */
    void onVideoReady(File file);

    /** The visitor stopped the upload of the chat's message. */
    void onCancelUpload(String chatId, String messageId);

    /** The visitor asked to upload the chat's failed message again. */
    void onRetryUpload(String chatId, String messageId);

    /** A downloaded file is to be opened. */
    void openFile(File file);

    /** A downloaded image of the message, shown in the view, is to be opened. */
    void openFile(ImageView view, Message message);

    /** A downloaded video is to be played. */
    void openVideo(File file);

    /**
     * The five row taps below each pass only the tapped row's message.
     */
    void onItemClick(Message message);

    void onIconClick(Message message);

    void onCloseClick(Message message);

    /**
     * onMessageClick and onItemClicked are separate methods; each needs its own implementation.
     */
    void onMessageClick(Message message);

    void onItemClicked(Message message);

    /** The action button of the row was tapped. */
    void onActionClick();
}
