/*
 * Binds one chat attachment message into a RecyclerView row, styling it by sender and by whether a
 * comment is present, and picking among a pending-download spinner, a retry state, a downloaded
 * state with a seek bar, and the sending or failed states. bind stores the message and chat and
 * builds a download URL that also serves as the key into ProgressTracker and TransferState, which
 * the seek bar, the progress callback and the preview tap all share. updateUploadProgress drives
 * the spinner from outside, onProgressUpdate receives ProgressTracker callbacks, and
 * onPreviewClick switches which URL TransferState treats as active. bind must run before any of
 * these, since they read the stored message and chat.
 */
package app.chat.view;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout;

import app.chat.Message;
import app.chat2.FormService;
import app.chat3.ChatSession;
import app.chat3.ColorUtils;
import app.chat3.DownloadRegistry;
import app.chat3.FileNameResolver;
import app.chat3.ProgressTracker;
import app.chat3.TransferState;
import app.ui.CornerBackground;
import listeners.ItemClickHandler;
import app.livechat.AttrIds;
import app.livechat.DrawableRes;
import app.livechat.IdRes;
import api.ApiConfig;
import app.state.Chat;
import app.prefs.AppPreferences;
import kotlin.Unit;

import java.io.File;
import java.net.URLEncoder;

/**
 * Reused across messages by the RecyclerView, so each bind has to reset every visibility, color
 * and listener an earlier bind may have changed; it relies on the inherited self flag and the
 * parent's getMaxBubbleWidth, updateStatusIcon, updateFileStatus and getBubbleDrawable.
 */
public class AttachmentViewHolder extends VisitorMessageViewHolder {

    private LinearLayout bubbleContainer;
    private LinearLayout contentLayout;
    private ConstraintLayout rootLayout;
    private ImageView thumbnailView;
    private RelativeLayout actionContainer;
    private RelativeLayout downloadContainer;
    private RelativeLayout fileContainer;
    private CircularProgressView progressView;
    private ImageView actionIcon;
    private SeekBar seekBar;
    private TextView sizeText;
    private ConstraintLayout fileInfoLayout;
    private MobilistenFlexboxLayout flexboxLayout;
    private TextView fileNameText;
    private TextView titleText;
    private TextView commentText;
    /**
     * For messages from others in the rows without a comment, bind uses this icon to show message
     * status through updateStatusIcon, not only upload errors; showFailedState hides it.
     */
    public ImageView uploadErrorIcon;
    public ImageView attachmentStatusIcon;

    /**
     * Null until the first bind; updateUploadProgress and the click handlers dereference it, so
     * they must not run before bind.
     */
    private Message message;
    private Chat chat;
    /**
     * Created once so that bind can re-attach the same handler after the downloaded state has
     * removed it.
     */
    private final View.OnClickListener downloadClick;

    /**
     * isSelf selects own-message styling everywhere in bind and is copied into the inherited self
     * field; itemClickListener is reached only through the download tap.
     */
    public AttachmentViewHolder(View view, boolean isSelf, final ItemClickHandler itemClickListener) {
        super(view, isSelf);
        this.self = isSelf;

        bubbleContainer = view.findViewById(IdRes.attachment_bubble);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) bubbleContainer.getLayoutParams();
        layoutParams.width = getMaxBubbleWidth();
        // The width is capped at the maximum bubble width.
        layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        bubbleContainer.setLayoutParams(layoutParams);

        contentLayout = view.findViewById(IdRes.attachment_content);
        rootLayout = view.findViewById(IdRes.attachment_root);
        thumbnailView = view.findViewById(IdRes.attachment_thumbnail);
        actionContainer = view.findViewById(IdRes.attachment_action);
        downloadContainer = view.findViewById(IdRes.attachment_download);
        fileContainer = view.findViewById(IdRes.attachment_file);
        progressView = view.findViewById(IdRes.attachment_progress);
        actionIcon = view.findViewById(IdRes.attachment_action_icon);
        seekBar = view.findViewById(IdRes.attachment_seekbar);
        sizeText = view.findViewById(IdRes.attachment_size);
        // Typefaces do not depend on the message, so they are set once here rather than on every
        // bind.
        sizeText.setTypeface(AppPreferences.getBodyTypeface());
        fileInfoLayout = view.findViewById(IdRes.attachment_file_info);
        flexboxLayout = view.findViewById(IdRes.attachment_flexbox);
        fileNameText = view.findViewById(IdRes.attachment_file_name);
        fileNameText.setTypeface(AppPreferences.getTitleTypeface());
        titleText = view.findViewById(IdRes.attachment_title);
        titleText.setTypeface(AppPreferences.getTitleTypeface());
        uploadErrorIcon = view.findViewById(IdRes.attachment_upload_error);
        attachmentStatusIcon = view.findViewById(IdRes.attachment_status);
        commentText = view.findViewById(IdRes.attachment_comment);

        // The lambda reads the message and chat fields when tapped, not when created, so it acts
        // on whichever message is bound at that moment.
        downloadClick = v -> onDownloadClick(itemClickListener, v);
        downloadContainer.setOnClickListener(downloadClick);
    }

    /**
     * Ignores calls for any other message: with "a" bound in Uploading state, a call for "b"
     * changes nothing; a pending entry in DownloadRegistry also admits progress for downloads.
     */
    public void updateUploadProgress(String messageId, int progress) {
        if ((this.message.getStatus() == Message.MessageStatus.Uploading || DownloadRegistry.getInstance().isPending(messageId)) && this.message.getMessageId().equals(messageId)) {
            // NO_POSITION means the holder is no longer bound to an adapter position. Negative
            // progress values are ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION && progress > -1) {
                // The first non-negative value stops the spinner animation and makes it
                // determinate; later calls only move the progress.
                if (progressView.isIndeterminate()) {
                    progressView.stopAnimation();
                    progressView.setIndeterminate(false);
                }
                progressView.setProgress(progress);
            }
        }
    }

    @Override
    public void bind(Chat chat, Message message) {
        super.bind(chat, message);
        this.message = message;
        this.chat = chat;

        commentText.setVisibility(View.GONE);

        // Only messages from others show a status icon next to the title.
        if (this.self) {
            attachmentStatusIcon.setVisibility(View.GONE);
            titleText.setTextColor(ColorUtils.getColor(progressView.getContext(), AttrIds.self_title_text_color));
        } else {
            titleText.setTextColor(ColorUtils.getColor(progressView.getContext(), AttrIds.other_title_text_color));
            attachmentStatusIcon.setVisibility(View.VISIBLE);
            updateStatusIcon(attachmentStatusIcon, message.getStatus(), Boolean.TRUE.equals(message.getReadStatus()));
        }

        // Clears the previous message's seek position before any tracked value is applied below.
        seekBar.setProgress(0);

        // Built before the layout branches because the same string keys ProgressTracker and
        // TransferState for this attachment.
        String url = buildDownloadUrl(chat, message.getAttachment());
        String timeLabel = message.getTimeLabel();

        // A comment switches to the flexbox layout with the time label in titleText and padding on
        // all four sides; without one, fileInfoLayout carries the time label and the bottom
        // padding is zero.
        if (message.getComment() != null) {
            fileInfoLayout.setVisibility(View.GONE);
            flexboxLayout.setVisibility(View.VISIBLE);
            contentLayout.setPadding(AppPreferences.dpToPx(10f), AppPreferences.dpToPx(10f), AppPreferences.dpToPx(10f), AppPreferences.dpToPx(10f));
            commentText.setVisibility(View.VISIBLE);
            FormService.setLinkifiedText(commentText, message.getComment(), self);
            titleText.setText(timeLabel);

            if (self) {
                progressView.setColor(ColorUtils.getColor(progressView.getContext(), AttrIds.self_comment_icon_color));
                actionIcon.setColorFilter(ColorUtils.getColor(progressView.getContext(), AttrIds.self_comment_icon_color));
                rootLayout.setBackgroundResource(DrawableRes.bg_attachment);
                rootLayout.setBackgroundColor(ColorUtils.getColor(rootLayout.getContext(), AttrIds.self_background_color));
                seekBar.getProgressDrawable().setColorFilter(ColorUtils.getColor(seekBar.getContext(), AttrIds.self_comment_progress_color), PorterDuff.Mode.SRC_IN);
                actionContainer.setBackground(ColorUtils.createBorderDrawable(GradientDrawable.OVAL, ColorUtils.getColor(actionContainer.getContext(), AttrIds.self_comment_border_color)));
                commentText.setTextColor(ColorUtils.getColor(commentText.getContext(), android.R.attr.textColorPrimary));
                sizeText.setTextColor(ColorUtils.getColor(sizeText.getContext(), AttrIds.self_comment_time_color));
                seekBar.getThumb().setTint(ColorUtils.getColor(seekBar.getContext(), AttrIds.self_comment_thumb_color));
            } else {
                progressView.setColor(ColorUtils.getColor(progressView.getContext(), AttrIds.other_comment_icon_color));
                actionIcon.setColorFilter(ColorUtils.getColor(progressView.getContext(), AttrIds.other_comment_icon_color));
                rootLayout.setBackgroundResource(DrawableRes.bg_attachment);
                rootLayout.setBackgroundColor(ColorUtils.getColor(rootLayout.getContext(), AttrIds.other_background_color));
                seekBar.getProgressDrawable().setColorFilter(ColorUtils.getColor(seekBar.getContext(), AttrIds.other_comment_progress_color), PorterDuff.Mode.SRC_IN);
                actionContainer.setBackground(ColorUtils.createBorderDrawable(GradientDrawable.OVAL, ColorUtils.getColor(actionContainer.getContext(), AttrIds.other_comment_border_color)));
                commentText.setTextColor(ColorUtils.getColor(commentText.getContext(), AttrIds.other_comment_text_color));
                sizeText.setTextColor(ColorUtils.getColor(sizeText.getContext(), AttrIds.other_comment_time_color));
                seekBar.getThumb().setTint(ColorUtils.getColor(seekBar.getContext(), AttrIds.other_comment_thumb_color));
            }

            if (!this.self) {
                attachmentStatusIcon.setVisibility(View.VISIBLE);
                updateStatusIcon(attachmentStatusIcon, message.getStatus(), Boolean.TRUE.equals(message.getReadStatus()));
            }

            float dp10 = AppPreferences.dpToPx(10f);
            // The first four of the eight radius values are 10dp and the rest zero, drawn in the
            // comment background color.
            CornerBackground.apply(contentLayout, new float[]{dp10, dp10, dp10, dp10, 0f, 0f, 0f, 0f}, null, ColorUtils.getColor(contentLayout.getContext(), AttrIds.comment_background_color));
        } else {
            commentText.setVisibility(View.GONE);
            fileInfoLayout.setVisibility(View.VISIBLE);
            flexboxLayout.setVisibility(View.GONE);
            contentLayout.setPadding(AppPreferences.dpToPx(10f), AppPreferences.dpToPx(10f), AppPreferences.dpToPx(10f), 0);
            fileNameText.setText(timeLabel);

            if (self) {
                progressView.setColor(ColorUtils.getColor(progressView.getContext(), AttrIds.self_icon_color));
                actionIcon.setColorFilter(ColorUtils.getColor(progressView.getContext(), AttrIds.self_icon_color));
                rootLayout.setBackgroundResource(DrawableRes.bg_attachment);
                rootLayout.setBackgroundColor(ColorUtils.getColor(rootLayout.getContext(), AttrIds.self_background_color));
                seekBar.getProgressDrawable().setColorFilter(ColorUtils.getColor(seekBar.getContext(), AttrIds.self_progress_color), PorterDuff.Mode.SRC_IN);
                actionContainer.setBackground(ColorUtils.createBorderDrawable(GradientDrawable.OVAL, ColorUtils.getColor(actionContainer.getContext(), AttrIds.self_border_color)));
                fileInfoLayout.setBackgroundColor(ColorUtils.getColor(rootLayout.getContext(), AttrIds.self_background_color));
                fileNameText.setTextColor(ColorUtils.getColor(fileNameText.getContext(), AttrIds.self_title_text_color));
                contentLayout.setBackgroundColor(ColorUtils.getColor(contentLayout.getContext(), AttrIds.self_background_color));
                sizeText.setTextColor(ColorUtils.getColor(sizeText.getContext(), AttrIds.self_time_color));
                seekBar.getThumb().setTint(ColorUtils.getColor(seekBar.getContext(), AttrIds.self_thumb_color));
            } else {
                progressView.setColor(ColorUtils.getColor(progressView.getContext(), AttrIds.other_icon_color));
                actionIcon.setColorFilter(ColorUtils.getColor(progressView.getContext(), AttrIds.other_icon_color));
                rootLayout.setBackgroundResource(DrawableRes.bg_attachment);
                rootLayout.setBackgroundColor(ColorUtils.getColor(rootLayout.getContext(), AttrIds.other_background_color));
                seekBar.getProgressDrawable().setColorFilter(ColorUtils.getColor(seekBar.getContext(), AttrIds.other_progress_color), PorterDuff.Mode.SRC_IN);
                actionContainer.setBackground(ColorUtils.createBorderDrawable(GradientDrawable.OVAL, ColorUtils.getColor(actionContainer.getContext(), AttrIds.other_border_color)));
                // Here the content background uses ColorUtils' default color rather than a
                // sender-specific attribute.
                contentLayout.setBackgroundColor(ColorUtils.getDefaultColor(contentLayout.getContext()));
                fileInfoLayout.setBackgroundColor(ColorUtils.getColor(rootLayout.getContext(), AttrIds.other_background_color));
                fileNameText.setTextColor(ColorUtils.getColor(fileNameText.getContext(), AttrIds.other_title_text_color));
                sizeText.setTextColor(ColorUtils.getColor(sizeText.getContext(), AttrIds.other_time_color));
                seekBar.getThumb().setTint(ColorUtils.getColor(seekBar.getContext(), AttrIds.other_thumb_color));
            }

            // Rows from others without a comment route message status through uploadErrorIcon.
            if (!this.self) {
                uploadErrorIcon.setVisibility(View.VISIBLE);
                updateStatusIcon(uploadErrorIcon, message.getStatus(), Boolean.TRUE.equals(message.getReadStatus()));
            }
        }

        // A holder recycled from a downloaded file had its download tap cleared.
        downloadContainer.setOnClickListener(downloadClick);
        // Sent or read messages are treated as uploaded, so the row shows either the local file or
        // a way to fetch it.
        if (message.getStatus() == Message.MessageStatus.Sent || Boolean.TRUE.equals(message.getReadStatus())) {
            // With no extras or no stored path there is no local file, which sends the row to the
            // not-downloaded branch.
            File attachmentFile = (message.getExtras() == null || message.getExtras().getFilePath() == null) ? null : new File(message.getExtras().getFilePath());
            // Counts as downloaded only when the file exists and downloaded bytes reach the
            // attachment size, e.g. 2048 of 2048; at 2047 of 2048 the row shows the size with
            // retry or spinner instead.
            if (attachmentFile != null && attachmentFile.exists() && message.getAttachment() != null && message.getExtras().getDownloadedBytes() >= message.getAttachment().getSize()) {
                downloadContainer.setVisibility(View.GONE);
                fileContainer.setVisibility(View.VISIBLE);
                setSeekBarDraggable(true);
                // The file placeholder marks the URL TransferState reports as in progress; every
                // other downloaded row gets the image placeholder, matching onPreviewClick and
                // onProgressUpdate.
                if (TransferState.isInProgress(url)) {
                    thumbnailView.setImageDrawable(getFilePlaceholder(self, message.getComment() != null));
                } else {
                    thumbnailView.setImageDrawable(getImagePlaceholder(self, message.getComment() != null));
                }
                // The maximum is ChatSession.toSizeValue of the total bytes parsed as an int; a
                // non-integer string throws NumberFormatException.
                seekBar.setMax(Integer.parseInt(ChatSession.toSizeValue(message.getExtras().getTotalBytes())));
                int progress = ProgressTracker.getProgress(url);
                seekBar.setProgress(0);
                // A tracked value of 0 shows the stored progress text instead of "0:00"; any other
                // value is shown as minutes and seconds.
                if (progress != 0) {
                    seekBar.setProgress(progress);
                    sizeText.setText(formatDuration("" + progress));
                } else {
                    sizeText.setText(message.getExtras().getProgressText());
                }
                // Registers this holder as the callback for this URL so ProgressTracker updates
                // reach onProgressUpdate.
                ProgressTracker.setProgressListener(url, (progressVal, result) -> onProgressUpdate(message, progressVal, result));
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            ProgressTracker.setProgress(url, progress);
                            AttachmentViewHolder.this.sizeText.setText(progress != 0 ? AttachmentViewHolder.formatDuration("" + progress) : message.getExtras().getProgressText());
                            if (TransferState.isInProgress(url)) {
                                // Dragging an idle row only records the position in
                                // ProgressTracker; TransferState receives it only when this URL is
                                // in progress.
                                TransferState.update(url, Uri.fromFile(attachmentFile), progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                downloadContainer.setOnClickListener(null);
                // The action tap on a downloaded file toggles its active state rather than
                // downloading.
                actionContainer.setOnClickListener(v -> onPreviewClick(url, message, attachmentFile, v));
            } else {
                // Shows the attachment size, formatted by ChatSession, in place of a position, and
                // the bar is locked because nothing local can be sought.
                sizeText.setText(ChatSession.formatFileSize(bubbleContainer.getContext(), "" + message.getAttachment().getSize()));
                setSeekBarDraggable(false);
                // A queued download shows the indeterminate spinner; the icon tint is the
                // own-message color for self, else the comment download color when a comment
                // exists, else the other-message color.
                if (DownloadRegistry.getInstance().isPending(message.getMessageId())) {
                    downloadContainer.setVisibility(View.VISIBLE);
                    fileContainer.setVisibility(View.GONE);
                    if (self) {
                        actionIcon.setImageDrawable(ChatSession.getTintedDrawable(actionIcon.getContext(), DrawableRes.ic_transfer, ColorUtils.getColor(actionIcon.getContext(), AttrIds.self_icon_color)));
                    } else if (message.getComment() != null) {
                        actionIcon.setImageDrawable(ChatSession.getTintedDrawable(actionIcon.getContext(), DrawableRes.ic_transfer, ColorUtils.getColor(actionIcon.getContext(), AttrIds.comment_download_icon_color)));
                    } else {
                        actionIcon.setImageDrawable(ChatSession.getTintedDrawable(actionIcon.getContext(), DrawableRes.ic_transfer, ColorUtils.getColor(actionIcon.getContext(), AttrIds.other_icon_color)));
                    }
                    progressView.setVisibility(View.VISIBLE);
                    if (!progressView.isIndeterminate()) {
                        progressView.setIndeterminate(true);
                    }
                    // Removes any preview or retry tap a previous bind attached to this reused
                    // row.
                    actionContainer.setOnClickListener(null);
                } else {
                    downloadContainer.setVisibility(View.GONE);
                    fileContainer.setVisibility(View.VISIBLE);
                    // Nothing queued and nothing local: the bubble drawable stands in and the
                    // action tap queues the download.
                    thumbnailView.setImageDrawable(getBubbleDrawable(actionIcon.getContext(), self, message.getComment() != null));
                    actionContainer.setOnClickListener(v -> onRetryClick(message, url, chat, v));
                }
            }
        } else if (message.getStatus() == Message.MessageStatus.Sending || message.getStatus() == Message.MessageStatus.Uploading || message.getStatus() == Message.MessageStatus.Failure) {
            sizeText.setText(message.getExtras().getProgressText());
            setSeekBarDraggable(false);
            if (message.getStatus() == Message.MessageStatus.Failure) {
                // Failure takes priority over the spinner set up for Sending and Uploading.
                showFailedState();
            } else {
                downloadContainer.setVisibility(View.VISIBLE);
                fileContainer.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                if (self) {
                    actionIcon.setImageDrawable(ChatSession.getTintedDrawable(actionIcon.getContext(), DrawableRes.ic_transfer, ColorUtils.getColor(actionIcon.getContext(), AttrIds.self_icon_color)));
                } else {
                    actionIcon.setImageDrawable(ChatSession.getTintedDrawable(actionIcon.getContext(), DrawableRes.ic_transfer, ColorUtils.getColor(actionIcon.getContext(), AttrIds.other_icon_color)));
                }
                // Stays indeterminate until updateUploadProgress delivers a non-negative value.
                if (!progressView.isIndeterminate()) {
                    progressView.setIndeterminate(true);
                }
            }
        }
    }

    /**
     * Joins the base URL, a path holding the visitor id and conversation id, and query parameters
     * for the attachment URL, size and name; any exception is logged and the string built so far
     * is returned, which is empty if the first step failed.
     */
    private String buildDownloadUrl(Chat chat, Message.Attachment attachment) {
        String downloadUrl = "";
        try {
            downloadUrl = ApiConfig.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", ChatSession.getVisitorId(), chat.getConversationId());
            // Only the file name is URL-encoded; the attachment URL and size are appended as they
            // are.
            downloadUrl += "?url=" + attachment.getUrl() + "&file_size=" + attachment.getSize();
            downloadUrl += "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            ChatSession.logError(e);
        }
        return downloadUrl;
    }

    /**
     * Kotlin callback for updateFileStatus; a true result rebinds with the given message so the
     * row reflects the new file state, and Unit.INSTANCE satisfies the Kotlin function type.
     */
    private Unit onFileStatusResult(Boolean result, Message message) {
        if (result) {
            bind(chat, message);
        }
        return Unit.INSTANCE;
    }

    /**
     * Passes the currently bound chat and message, plus the action icon, to the parent's
     * updateFileStatus, which reports back through onFileStatusResult.
     */
    private void onDownloadClick(ItemClickHandler itemClickListener, View v) {
        updateFileStatus(chat, message, actionIcon, itemClickListener, this::onFileStatusResult);
    }

    /**
     * Skips updates when the activity is gone or the holder is unbound, so a callback arriving
     * after recycling or closing does not touch views; the context is expected to be a
     * ChatActivity.
     */
    private void onProgressUpdate(Message message, int progress, boolean isImage) {
        ChatActivity activity = (ChatActivity) itemView.getContext();
        if (activity != null && ChatSession.isActivityAlive(activity) && getAdapterPosition() != RecyclerView.NO_POSITION) {
            seekBar.setProgress(progress);
            if (progress != 0) {
                sizeText.setText(formatDuration("" + progress));
            } else {
                sizeText.setText(message.getExtras().getProgressText());
            }
            // True restores the idle image placeholder; false marks this row active with the file
            // placeholder.
            if (isImage) {
                thumbnailView.setImageDrawable(getImagePlaceholder(self, message.getComment() != null));
            } else {
                thumbnailView.setImageDrawable(getFilePlaceholder(self, message.getComment() != null));
            }
        }
    }

    /**
     * Treats the input as milliseconds and drops leftover milliseconds: "75000" is 75 s, giving
     * "1:15"; "5000" gives "0:05"; minutes do not roll into hours, so "3725000" gives "62:05".
     * Null returns null and non-numeric text throws NumberFormatException.
     */
    private static String formatDuration(String milliseconds) {
        String duration = null;
        if (milliseconds != null) {
            long durationInSeconds = Long.valueOf(milliseconds) / 1000;
            long minutes = durationInSeconds / 60;
            long seconds = durationInSeconds % 60;
            duration = "" + minutes + ":" + ((seconds < 10) ? "0" : "") + seconds;
        }
        return duration;
    }

    /**
     * Before toggling this URL, a different URL that TransferState reports as active gets its
     * listener called with its tracked progress and true, so its row returns to the image
     * placeholder while its position is kept.
     */
    private void onPreviewClick(String url, Message message, File attachmentFile, View v) {
        String previousId = TransferState.getActiveFileId();
        if (previousId != null && !previousId.equals(url)) {
            ProgressTracker.ProgressListener previousListener = ProgressTracker.getListener(previousId);
            if (previousListener != null) {
                previousListener.update(ProgressTracker.getProgress(previousId), true);
                ProgressTracker.setProgress("" + previousId, ProgressTracker.getProgress(previousId));
            }
        }
        Uri uri;
        int seekProgress;
        // An in-progress URL is switched back to idle with -1 instead of a position; otherwise it
        // becomes active from the seek bar's current position, e.g. 30000 ms shown as "0:30".
        if (TransferState.isInProgress(url)) {
            thumbnailView.setImageDrawable(getImagePlaceholder(self, message.getComment() != null));
            uri = Uri.fromFile(attachmentFile);
            seekProgress = -1;
        } else {
            thumbnailView.setImageDrawable(getFilePlaceholder(self, message.getComment() != null));
            uri = Uri.fromFile(attachmentFile);
            seekProgress = seekBar.getProgress();
        }
        TransferState.update(url, uri, seekProgress);
    }

    /**
     * Queues the download under the chat and message ids with a file name resolved from the
     * attachment name and the message's cache key, then shows the spinner at once.
     */
    private void onRetryClick(Message message, String url, Chat chat, View v) {
        DownloadRegistry.getInstance().enqueue(message.getChatId(), message.getMessageId(), url, FileNameResolver.INSTANCE.resolve(message.getAttachment().getFileName(), ChatSession.getCacheKey(message.getMessageId())), message.getAttachment().getSize());
        downloadContainer.setVisibility(View.VISIBLE);
        fileContainer.setVisibility(View.GONE);
        actionIcon.setImageDrawable(ChatSession.getTintedDrawable(actionIcon.getContext(), DrawableRes.ic_transfer, -1));
        progressView.setVisibility(View.VISIBLE);
        // Rebinding lets bind choose the pending or downloaded layout from DownloadRegistry and
        // the stored extras.
        bind(chat, message);
    }

    /**
     * Tinted with the same color attribute as the action icon for this sender and comment
     * combination.
     */
    private Drawable getImagePlaceholder(boolean self, boolean hasComment) {
        return ChatSession.getTintedDrawable(fileContainer.getContext(), DrawableRes.ic_image_placeholder, ColorUtils.getColor(fileContainer.getContext(), getPlaceholderColorRes(self, hasComment)));
    }

    /**
     * Hides the spinner and both status icons that the Sending/Uploading path and the sender
     * branches may have shown, leaving only the failed icon in the download area.
     */
    private void showFailedState() {
        uploadErrorIcon.setVisibility(View.GONE);
        attachmentStatusIcon.setVisibility(View.GONE);
        downloadContainer.setVisibility(View.VISIBLE);
        fileContainer.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        actionIcon.setImageResource(DrawableRes.ic_failed);
    }

    // A listener returning true consumes the touch, so the seek bar cannot be dragged
    private void setSeekBarDraggable(boolean draggable) {
        // Each call installs a new listener that replaces the previous one; false passes touches
        // on to the SeekBar.
        if (draggable) {
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        } else {
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Picks one of four color attributes from sender and comment presence, the same ones bind uses
     * for the action icon and spinner.
     */
    private static int getPlaceholderColorRes(boolean self, boolean hasComment) {
        if (self) {
            return hasComment ? AttrIds.self_comment_icon_color : AttrIds.self_icon_color;
        } else {
            return hasComment ? AttrIds.other_comment_icon_color : AttrIds.other_icon_color;
        }
    }

    /**
     * Used for the row TransferState reports as in progress, tinted like the image placeholder.
     */
    private Drawable getFilePlaceholder(boolean self, boolean hasComment) {
        return ChatSession.getTintedDrawable(fileContainer.getContext(), DrawableRes.ic_file_placeholder, ColorUtils.getColor(fileContainer.getContext(), getPlaceholderColorRes(self, hasComment)));
    }
}
