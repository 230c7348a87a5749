/*
 * Shows an image, GIF or video attachment in a chat bubble and drives its download, upload and
 * failure states. bind resets visibility, picks a type icon, and lays out either a comment block
 * with a status badge or a plain footer. It loads a cached local file as the thumbnail, then
 * chooses a state: not fully downloaded (blurred preview, tap to enqueue a download), fully local
 * (tap opens the file or video), or not yet sent (progress or failure). startDownload enqueues
 * work with DownloadRegistry and rebinds, while updateUploadProgress and updateMessage apply later
 * progress and status changes to the same views. The message and chat fields hold the last bound
 * values that these callbacks read, so bind must run before them.
 */
package app.chat.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ui.customviews.CircularProgressView;

import api.ApiConfig;
import kotlin.Unit;
import listeners.ItemClickHandler;
import files.FileShareUtil;
import app.chat.Message;
import app.chat.Message.Attachment;
import app.chat.Message.MessageStatus;
import app.chat.Message.MessageType;
import app.livechat.AttrIds;
import app.livechat.ColorIds;
import app.livechat.DrawableRes;
import app.livechat.IdRes;
import app.ui.CornerBackground;
import app.state.Chat;
import app.chat2.FormService;
import app.prefs.AppPreferences;
import app.chat3.ChatSession;
import app.chat3.ColorUtils;
import app.chat3.DownloadRegistry;
import app.chat3.FileNameResolver;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class FileMessageViewHolder2 extends VisitorMessageViewHolder {

    private final ItemClickHandler clickHandler;
    private final TextView titleText;
    private final RelativeLayout cardContainer;
    private final ImageView thumbnail;
    private final CircularProgressView progressView;
    private final View progressContainer;
    private final RelativeLayout actionRow;
    private final ImageView fileStatusIcon;
    private final RelativeLayout tailLayout;
    private final TextView sizeText;
    private final ImageView typeIcon;
    private final ConstraintLayout footerLayout;
    private final TextView footerLabel;
    private ConstraintLayout infoLayout;
    private TextView infoText;

    public final ImageView retryIcon;
    public RelativeLayout clickTarget;
    public ImageView statusBadge;
    /**
     * Last message passed to bind or updateMessage; updateUploadProgress and the click callback
     * read it.
     */
    public Message message;
    /**
     * Chat from the last bind, reused when a file-status callback rebinds the holder.
     */
    private Chat chat;

    public FileMessageViewHolder2(View itemView, boolean self, ItemClickHandler clickHandler) {
        super(itemView, self);
        this.clickHandler = clickHandler;

        // The cast assumes messageRoot sits in a ConstraintLayout; its width is fixed to the base
        // class's maximum bubble width.
        LinearLayout messageRoot = itemView.findViewById(IdRes.messageRoot);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) messageRoot.getLayoutParams();
        layoutParams.width = getMaxBubbleWidth();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        messageRoot.setLayoutParams(layoutParams);

        CardView cardView = itemView.findViewById(IdRes.cardView);
        cardContainer = itemView.findViewById(IdRes.cardContainer);
        thumbnail = itemView.findViewById(IdRes.thumbnail);
        progressContainer = itemView.findViewById(IdRes.progressContainer);

        // The progress overlay and the thumbnail share a 12dp corner radius so the overlay lines
        // up with the image corners.
        CornerBackground.applyWithColor(progressContainer, null, AppPreferences.dp(12),
                ResourcesCompat.getColor(progressContainer.getResources(), ColorIds.progressOverlay, progressContainer.getContext().getTheme()));
        CornerBackground.apply(thumbnail, null, AppPreferences.dp(12));

        actionRow = itemView.findViewById(IdRes.actionRow);
        clickTarget = itemView.findViewById(IdRes.clickTarget);
        progressView = itemView.findViewById(IdRes.progressView);
        fileStatusIcon = itemView.findViewById(IdRes.fileStatusIcon);

        titleText = itemView.findViewById(IdRes.fileTitle);

        // self picks the color set: card, status icon and progress ring colors come from either
        // the self or the other attributes, and the title uses the inverse primary text color in
        // the second case.
        if (self) {
            cardView.setCardBackgroundColor(ColorUtils.resolveColor(cardView.getContext(), AttrIds.selfCardColor));
            fileStatusIcon.setColorFilter(ColorUtils.resolveColor(fileStatusIcon.getContext(), AttrIds.selfProgressColor));
            progressView.setColor(ColorUtils.resolveColor(progressView.getContext(), AttrIds.selfProgressColor));
            titleText.setTextColor(ColorUtils.resolveColor(titleText.getContext(), android.R.attr.textColorPrimary));
        } else {
            cardView.setCardBackgroundColor(ColorUtils.resolveColor(cardView.getContext(), AttrIds.otherCardColor));
            fileStatusIcon.setColorFilter(ColorUtils.resolveColor(fileStatusIcon.getContext(), AttrIds.otherProgressColor));
            progressView.setColor(ColorUtils.resolveColor(progressView.getContext(), AttrIds.otherProgressColor));
            titleText.setTextColor(ColorUtils.resolveColor(titleText.getContext(), android.R.attr.textColorPrimaryInverse));
        }
        enableLinks(titleText);
        titleText.setTypeface(AppPreferences.getTypeface());

        tailLayout = itemView.findViewById(IdRes.tailLayout);
        typeIcon = itemView.findViewById(IdRes.typeIcon);
        typeIcon.setColorFilter(ColorUtils.resolveColor(typeIcon.getContext(), AttrIds.fileInfoColor));
        sizeText = itemView.findViewById(IdRes.sizeText);
        sizeText.setTextColor(ColorUtils.resolveColor(sizeText.getContext(), AttrIds.fileInfoColor));
        sizeText.setTypeface(AppPreferences.getTypeface());

        footerLayout = itemView.findViewById(IdRes.messageFooter);

        retryIcon = itemView.findViewById(IdRes.retryIcon);
        footerLabel = itemView.findViewById(IdRes.footerLabel);
        footerLabel.setTextColor(ColorUtils.resolveColor(footerLabel.getContext(), AttrIds.fileInfoColor));
        footerLabel.setTypeface(AppPreferences.getTypeface());

        infoLayout = itemView.findViewById(IdRes.infoLayout);
        statusBadge = itemView.findViewById(IdRes.statusBadge);
        infoText = itemView.findViewById(IdRes.infoText);

        // Only clickTarget gets its listener here; cardContainer's listener is replaced in bind
        // according to the message state.
        clickTarget.setOnClickListener(view -> onClickFile(clickHandler, view));
    }

    /**
     * Applies a percentage only when the id matches the bound message and that message is
     * uploading or has a pending download; otherwise a Sent message with the matching id returns
     * to the idle download icon.
     */
    public void updateUploadProgress(String messageId, int percent) {
        if ((message.getStatus() == MessageStatus.Uploading || DownloadRegistry.getInstance().isPending(messageId))
                && message.getMessageId().equals(messageId)) {
            // A negative percent or a holder detached from the adapter skips the update; e.g.
            // percent 40 on a bound row shows the ring and sets it to 40.
            if (getAdapterPosition() != RecyclerView.NO_POSITION && percent > -1) {
                showProgressState(false);
                // An indeterminate spin started by showProgressState(true) has to be stopped
                // before a real percentage can show.
                if (progressView.isIndeterminate()) {
                    progressView.stopAnimation();
                    progressView.setIndeterminate(false);
                }
                progressView.setProgress(percent);
                // Returning here keeps the Sent check below from resetting the icon during an
                // active transfer.
                return;
            }
        }
        if (message.getStatus() == MessageStatus.Sent && message.getMessageId().equals(messageId)) {
            showIdleState();
        }
    }

    /**
     * A download that is already pending for this message makes the method do nothing, so repeated
     * taps enqueue only one.
     */
    private void startDownload(Message message, String url, Chat chat, View view) {
        if (!DownloadRegistry.getInstance().isPending(message.getMessageId())) {
            // The file name comes from FileNameResolver given the attachment's name and the
            // session looked up by message id.
            String fileName = FileNameResolver.INSTANCE.resolve(
                    message.getAttachment().getFileName(),
                    ChatSession.getSessionFor(message.getMessageId())
            );
            DownloadRegistry.getInstance().enqueue(
                    message.getChatId(),
                    message.getMessageId(),
                    url,
                    fileName,
                    message.getAttachment().getSize()
            );
            fileStatusIcon.setImageResource(DrawableRes.progressIcon);
            int padding = AppPreferences.dp(4);
            fileStatusIcon.setPadding(padding, padding, padding, padding);
            // Rebinding after enqueueing makes bind see the pending download, switch to the
            // spinning ring and remove the card's tap listener.
            bind(chat, message);
        }
    }

    /**
     * Idle means a download is available: the ring is hidden and the download icon shows without
     * padding.
     */
    private void showIdleState() {
        progressView.setVisibility(View.GONE);
        fileStatusIcon.setImageResource(DrawableRes.downloadIcon);
        fileStatusIcon.setPadding(0, 0, 0, 0);
    }

    /**
     * Both status views get the failed icon, and the status icon becomes a retry-upload icon
     * padded 4dp with the ring hidden.
     */
    private void showFailedState() {
        retryIcon.setImageResource(DrawableRes.failedIcon);
        statusBadge.setImageResource(DrawableRes.failedIcon);
        fileStatusIcon.setImageResource(DrawableRes.retryUploadIcon);
        int padding = AppPreferences.dp(4);
        fileStatusIcon.setPadding(padding, padding, padding, padding);
        progressView.setVisibility(View.GONE);
    }

    /**
     * true makes the ring indeterminate unless it already is; false keeps its current mode so a
     * determinate percentage can be set next.
     */
    private void showProgressState(boolean startAnimation) {
        fileStatusIcon.setImageResource(DrawableRes.progressIcon);
        int padding = AppPreferences.dp(4);
        fileStatusIcon.setPadding(padding, padding, padding, padding);
        progressView.setVisibility(View.VISIBLE);
        if (startAnimation && !progressView.isIndeterminate()) {
            progressView.setIndeterminate(true);
        }
    }

    /**
     * Base URL plus a path holding the visitor id and chat id, followed by the attachment URL,
     * size and file name as query parameters.
     */
    private String buildDownloadUrl(Chat chat, Attachment attachment) {
        String url = "";
        try {
            url = ApiConfig.getBaseUrl()
                    + String.format("/visitor/v2/%1$s/conversations/%2$s/download",
                    ChatSession.getVisitorId(), chat.getId());
            url += "?url=" + attachment.getUrl();
            url += "&file_size=" + attachment.getSize();
            // URLEncoder uses form encoding, so a name like my photo.jpg is sent as my+photo.jpg.
            url += "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            // On any exception the error is logged and whatever part of the URL was built so far
            // is returned, possibly the empty string.
            ChatSession.logException(e);
        }
        return url;
    }

    /**
     * Callback for updateFileStatus: only success rebinds, using the message it reports, and Unit
     * is returned because the caller expects a Kotlin function result.
     */
    private Unit onFileStatusResult(Boolean success, Message uploadedMessage) {
        if (success) {
            bind(chat, uploadedMessage);
        }
        return Unit.INSTANCE;
    }

    private void onClickFile(ItemClickHandler actionListener, View view) {
        // Uses the chat and message stored by the last bind.
        updateFileStatus(chat, message, fileStatusIcon, actionListener, this::onFileStatusResult);
    }

    @Override
    public void bind(Chat chat, Message message) {
        super.bind(chat, message);
        this.message = message;
        this.chat = chat;
        // Every bind first hides the title, overlay, ring and action row so a recycled holder
        // carries nothing over; later branches turn on only what the current state needs.
        titleText.setVisibility(View.GONE);
        progressContainer.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        actionRow.setVisibility(View.GONE);
        tailLayout.setVisibility(View.VISIBLE);
        tailLayout.setVisibility(View.VISIBLE);

        // Video wins over the attachment type; otherwise a type containing gif picks the GIF icon,
        // and every other case, including a null attachment or type, shows the image icon.
        if (message.getMessageType() == MessageType.Video) {
            typeIcon.setImageDrawable(typeIcon.getContext().getResources().getDrawable(DrawableRes.videoIcon));
        } else if (message.getAttachment() != null && message.getAttachment().getType() != null && message.getAttachment().getType().contains("gif")) {
            typeIcon.setImageDrawable(typeIcon.getContext().getResources().getDrawable(DrawableRes.gifIcon));
        } else {
            typeIcon.setImageDrawable(typeIcon.getContext().getResources().getDrawable(DrawableRes.imageIcon));
        }

        // For the non-self variant the retry icon shows the delivery status from the base
        // updateStatusIcon, with read counted only when it is exactly TRUE; a failed message hides
        // the icon.
        if (self) {
            retryIcon.setVisibility(View.GONE);
            infoText.setTextColor(ColorUtils.resolveColor(infoText.getContext(), AttrIds.selfInfoTextColor));
            statusBadge.setVisibility(View.GONE);
        } else {
            retryIcon.setVisibility(View.VISIBLE);
            infoText.setTextColor(ColorUtils.resolveColor(infoText.getContext(), AttrIds.otherInfoTextColor));
            statusBadge.setVisibility(View.VISIBLE);
            updateStatusIcon(retryIcon, message.getStatus(), Boolean.TRUE.equals(message.getReadStatus()));
            if (message.getStatus() == MessageStatus.Failure) {
                retryIcon.setVisibility(View.GONE);
            }
        }

        String displayName = message.getDisplayName();

        // A comment alongside an attachment moves the name and status into the info layout under
        // the rendered comment; without one, the plain footer carries them.
        if (message.getAttachment() != null && message.getComment() != null) {
            footerLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            FormService.render(titleText, message.getComment(), self);
            if (self) {
                titleText.setTextColor(ColorUtils.resolveColor(titleText.getContext(), android.R.attr.textColorPrimary));
                statusBadge.setVisibility(View.GONE);
            } else {
                statusBadge.setVisibility(View.VISIBLE);
                titleText.setTextColor(ColorUtils.resolveColor(titleText.getContext(), AttrIds.otherCommentTextColor));
                updateStatusIcon(statusBadge, message.getStatus(), Boolean.TRUE.equals(message.getReadStatus()));
                if (message.getStatus() == MessageStatus.Failure) {
                    statusBadge.setVisibility(View.GONE);
                }
            }
            infoText.setText(displayName);
        } else {
            footerLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
            footerLabel.setText(displayName);
            if (!self) {
                retryIcon.setVisibility(View.VISIBLE);
                updateStatusIcon(retryIcon, message.getStatus(), Boolean.TRUE.equals(message.getReadStatus()));
                if (message.getStatus() == MessageStatus.Failure) {
                    retryIcon.setVisibility(View.GONE);
                }
            } else {
                retryIcon.setVisibility(View.GONE);
            }
        }

        // Requires a non-null attachment; its size is turned into a string before ChatSession
        // formats it.
        sizeText.setText(ChatSession.formatFileSize(tailLayout.getContext(), message.getAttachment().getSize() + ""));

        File thumbnailFile = null;
        // Stays 0 unless a cached file exists with a positive recorded size, which sends the Sent
        // branch below to the download state.
        long localFileSize = 0;

        if (message.getExtras() != null) {
            long cachedFileSize = message.getExtras().getLocalFileSize();
            thumbnailFile = message.getExtras().getLocalFilePath() != null ? new File(message.getExtras().getLocalFilePath()) : null;

            // The local size only counts when the cached file is really there
            if (thumbnailFile != null && thumbnailFile.exists() && cachedFileSize > 0) {
                FileShareUtil.loadImage(thumbnail, thumbnailFile, null, false, false, null, null, null, 10f);
                localFileSize = cachedFileSize;
            }
        }

        // The tail shows on every path below but a downloaded image's.
        tailLayout.setVisibility(View.VISIBLE);

        // Sent with an attachment is the only case that offers a download or an open; any other
        // status is shown as an upload in progress or a failure.
        if (message.getStatus() == MessageStatus.Sent && message.getAttachment() != null) {
            // Completeness is judged by size: with a 2048-byte attachment, 0 or a partial 1024
            // cached bytes shows the download state, while 2048 treats the file as local.
            if (localFileSize < message.getAttachment().getSize()) {
                progressContainer.setVisibility(View.VISIBLE);
                actionRow.setVisibility(View.VISIBLE);
                fileStatusIcon.setVisibility(View.VISIBLE);

                String downloadUrl = buildDownloadUrl(chat, message.getAttachment());

                // The Base64 blur data is decoded into a Bitmap and shown as a preview until the
                // real file is present.
                if (message.getAttachment().getBlurImage() != null) {
                    byte[] decoded = Base64.decode(message.getAttachment().getBlurImage(), Base64.DEFAULT);
                    final WeakReference<Bitmap> bitmapRef = new WeakReference<>(BitmapFactory.decodeByteArray(decoded, 0, decoded.length));
                    thumbnail.setImageBitmap(bitmapRef.get());
                }

                // A pending download shows the spinning ring and drops the tap listener so it
                // cannot enqueue again; otherwise a tap starts the download with the URL built
                // above.
                if (DownloadRegistry.getInstance().isPending(message.getMessageId())) {
                    showProgressState(true);
                    cardContainer.setOnClickListener(null);
                } else {
                    showIdleState();
                    cardContainer.setOnClickListener(view -> startDownload(message, downloadUrl, chat, view));
                }
            } else {
                // A local video shows a play icon, and the size text is replaced by the duration;
                // any exception while reading it, including missing extras, is logged and the size
                // text stays.
                if (message.getMessageType() == MessageType.Video) {
                    actionRow.setVisibility(View.VISIBLE);
                    fileStatusIcon.setImageResource(DrawableRes.playIcon);
                    fileStatusIcon.setPadding(0, 0, 0, 0);
                    try {
                        sizeText.setText(message.getExtras().getMediaDurationText());
                    } catch (Exception e) {
                        ChatSession.logException(e);
                    }
                } else {
                    // A fully local image hides the status icon and the tail.
                    fileStatusIcon.setVisibility(View.GONE);
                    tailLayout.setVisibility(View.GONE);
                }
                // Copied into an effectively final local so the anonymous listener can capture it.
                File finalThumbnailFile = thumbnailFile;
                cardContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no handler set, a tap does nothing.
                        if (clickHandler != null) {
                            Rect rect = new Rect();
                            cardContainer.getGlobalVisibleRect(rect);
                            if (message.getMessageType() == MessageType.Video) {
                                clickHandler.openVideo(finalThumbnailFile);
                            } else {
                                clickHandler.openFile(thumbnail, message);
                            }
                        }
                    }
                });
            }
        } else {
            // Not yet sent: the overlay is hidden, taps on the card do nothing, and the status
            // icon shows either the failed retry state or an indeterminate ring.
            progressContainer.setVisibility(View.GONE);
            actionRow.setVisibility(View.VISIBLE);
            cardContainer.setOnClickListener(null);
            fileStatusIcon.setVisibility(View.VISIBLE);
            if (message.getStatus() == MessageStatus.Failure) {
                showFailedState();
            } else {
                showProgressState(true);
            }
        }
    }

    /**
     * Applies a status change without a full rebind, and ignores null.
     */
    public void updateMessage(Message message) {
        if (message != null) {
            this.message = message;
            // Targets the badge when the message has a comment and the retry icon otherwise,
            // matching the layout bind chose for the two cases.
            super.updateStatusIcon(message.getComment() != null ? statusBadge : retryIcon,
                    message.getStatus(),
                    Boolean.TRUE.equals(message.getReadStatus()));
            // Failure hides the retry icon and shows the failed state; Uploading shows the ring
            // without forcing indeterminate mode; other statuses only update the icon.
            if (message.getStatus() == MessageStatus.Failure) {
                retryIcon.setVisibility(View.GONE);
                showFailedState();
            } else if (message.getStatus() == MessageStatus.Uploading) {
                showProgressState(false);
            }
        }
    }
}
