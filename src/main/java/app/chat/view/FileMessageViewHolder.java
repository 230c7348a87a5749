/*
 * Renders a file attachment bubble and switches it between upload progress, download, downloading
 * and open-file states. bind picks a comment layout or a plain file layout, colors it for visitor
 * or operator, then reads the message status to choose what a bubble tap does: open a local file,
 * enqueue a download with DownloadRegistry, or nothing. The download button goes through the base
 * updateFileStatus, whose callback onAttachmentResult rebinds; startDownload also rebinds after
 * enqueuing. updateProgress is called from outside with progress values for a message id. The chat
 * and message fields, set by bind, are read by the click handlers and by updateProgress, so bind
 * must run first.
 */
package app.chat.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ui.customviews.CircularProgressView;

import app.chat.Message;
import app.chat2.FormService;
import app.chat3.ChatSession;
import app.chat3.ColorUtils;
import app.chat3.DownloadRegistry;
import app.chat3.FileNameResolver;
import app.livechat.AttrIds;
import app.livechat.DrawableRes;
import app.livechat.IdRes;
import app.livechat.StringIds;
import app.state.Chat;
import app.ui.CornerBackground;
import kotlin.Unit;
import app.prefs.AppPreferences;
import api.ApiConfig;
import listeners.ItemClickHandler;

import java.io.File;
import java.net.URLEncoder;

public class FileMessageViewHolder extends VisitorMessageViewHolder {

    private TextView timeView;

    private View divider;

    private ImageView fileIcon;

    private TextView fileNameView;

    private TextView fileSizeView;

    private TextView fileTypeView;

    private RelativeLayout downloadLayout;

    private RelativeLayout openLayout;

    private ImageView actionIcon;

    private CircularProgressView progressView;

    private RelativeLayout bubbleLayout;

    private ConstraintLayout commentContainer;

    private ConstraintLayout container;

    private ConstraintLayout textContainer;

    private TextView commentView;

    private TextView commentTimeView;
    /**
     * Set by bind; the download button handler and onAttachmentResult use it for rebinding.
     */
    private Chat chat;

    public ImageView commentStatusIcon;
    public ImageView fileStatusIcon;
    /**
     * Set by bind and by onAttachmentResult; updateProgress compares incoming ids against it.
     */
    private Message message;

    private ItemClickHandler listener;
    /**
     * Fixed for the holder's lifetime, so bind always applies the same color family and
     * status-icon rules.
     */
    private final boolean isVisitor;

    /**
     * The bubble background and time color are applied once here by role, while bind recolors the
     * inner views on every call.
     */
    public FileMessageViewHolder(View itemView, boolean isVisitor, ItemClickHandler listener) {
        super(itemView, isVisitor);
        this.isVisitor = isVisitor;
        this.listener = listener;

        container = itemView.findViewById(IdRes.fileMessageContainer);
        textContainer = itemView.findViewById(IdRes.fileInfoContainer);
        timeView = itemView.findViewById(IdRes.fileMessageTime);
        commentContainer = itemView.findViewById(IdRes.fileCommentContainer);
        fileIcon = itemView.findViewById(IdRes.fileIcon);
        fileNameView = itemView.findViewById(IdRes.fileName);
        fileNameView.setTypeface(AppPreferences.getTitleFont());
        fileSizeView = itemView.findViewById(IdRes.fileSize);
        fileSizeView.setTypeface(AppPreferences.getRegularFont());
        downloadLayout = itemView.findViewById(IdRes.fileDownloadLayout);
        openLayout = itemView.findViewById(IdRes.fileOpenLayout);
        actionIcon = itemView.findViewById(IdRes.fileActionIcon);
        progressView = itemView.findViewById(IdRes.fileProgress);
        bubbleLayout = itemView.findViewById(IdRes.fileBubble);
        fileTypeView = itemView.findViewById(IdRes.fileType);
        fileTypeView.setTypeface(AppPreferences.getRegularFont());
        divider = itemView.findViewById(IdRes.fileDivider);

        commentView = itemView.findViewById(IdRes.fileComment);
        commentView.setTypeface(AppPreferences.getRegularFont());
        commentView.setTextColor(ColorUtils.resolveColor(commentView.getContext(), android.R.attr.textColorPrimary));

        commentStatusIcon = itemView.findViewById(IdRes.fileCommentStatusIcon);
        fileStatusIcon = itemView.findViewById(IdRes.fileStatusIcon);

        commentTimeView = itemView.findViewById(IdRes.fileCommentTime);
        commentTimeView.setTypeface(AppPreferences.getRegularFont());
        if(isVisitor) {
            applyBubbleBackground(container, AttrIds.visitorBubbleColor);
            commentView.setBackgroundColor(ColorUtils.resolveColor(commentView.getContext(), AttrIds.visitorBubbleColor));
            // Visitor bubbles never show the comment status icon; bind only makes it visible on
            // the operator path.
            commentStatusIcon.setVisibility(View.GONE);
            timeView.setTextColor(ColorUtils.resolveColor(timeView.getContext(), AttrIds.visitorTimeColor));
        }
        else {
            applyBubbleBackground(container, AttrIds.operatorBubbleColor);
            timeView.setTextColor(ColorUtils.resolveColor(timeView.getContext(), AttrIds.operatorTimeColor));
        }

        // The lambda reads the chat and message fields when the tap happens, so it acts on
        // whatever message is bound at that moment.
        downloadLayout.setOnClickListener(v -> onDownloadClick(listener, v));
        enableLinks(commentView);
    }

    /**
     * Callback for updateFileStatus: it always records msg, but refreshes the views only when the
     * result is true. It returns Unit.INSTANCE because the callback has the shape of a Kotlin
     * function returning Unit.
     */
    private Unit onAttachmentResult(Boolean downloadedOrInitiated, Message msg) {
         message = msg;
        if (downloadedOrInitiated) {
            bind(chat, msg);
        }
        return Unit.INSTANCE;
    }

    /**
     * Used for the Failure status: hides the status icon and progress and shows the failed-upload
     * icon.
     */
    private void resetUploadState() {
        fileStatusIcon.setVisibility(View.GONE);
        actionIcon.setImageResource(DrawableRes.uploadFailedIcon);
        progressView.setVisibility(View.GONE);
    }

    private void onDownloadClick(ItemClickHandler listener, View view) {
        updateFileStatus(chat, message, actionIcon, listener, (downloadedOrInitiated, msg) -> onAttachmentResult(downloadedOrInitiated, msg));
    }

    private void onOpenFile(File file, View view) {
        if(listener != null) {
            listener.openFile(file);
        }
    }

    /**
     * Returns the text after the last dot, or the default file-type string. For example,
     * "report.pdf" gives "pdf", while ".env" (dot at index 0), "notes" (no dot) and "archive."
     * (empty suffix) all give the default. A null name throws inside the try, is logged, and also
     * yields the default.
     */
    private String getFileExtension(Context context, String fileName) {
        String fileType = null;
        try {
            if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0) {
                    fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
            }
        } catch (Exception e) {
            ChatSession.logException(e);
        }
        if (TextUtils.isEmpty(fileType)) {
            return context.getString(StringIds.defaultFileType);
        }
        return fileType;
    }

    /**
     * Builds base URL + "/visitor/v2/{portal id}/conversations/{conversation
     * id}/download?url=…&file_size=…&file_name=…". Only the file name is URL-encoded as UTF-8; the
     * attachment URL and size are appended as they are.
     */
    private String buildDownloadUrl(Chat chat, Message.Attachment attachment) {
        String url = "";
        try {
            url = ApiConfig.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download",ChatSession.getPortalId(), chat.getConversationId());
            url = url + "?url=" + attachment.getUrl() + "&file_size=" + attachment.getSize();
            url = url + "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            // On an exception the method returns whatever had been built so far; if the first step
            // throws, that is the empty string.
            ChatSession.logException(e);
        }
        return url;
    }

    /**
     * Enqueues the download under the chat and message ids with a resolved local file name, then
     * rebinds. The rebind sees isPending true, so it shows the indeterminate spinner and removes
     * the bubble's click listener.
     */
    private void startDownload(Message msg, String url, Message.Attachment attachment, Chat chat, View view) {
        DownloadRegistry.getInstance().enqueue(msg.getChatId(), msg.getMessageId(), url, FileNameResolver.INSTANCE.resolveFileName(attachment.getFileName(), ChatSession.getFileKey(msg.getMessageId())), attachment.getSize());
        actionIcon.setImageResource(DrawableRes.downloadingIcon);
        bind(chat, msg);
    }

    /**
     * Progress is applied only when all of these hold: the bound message is uploading or has a
     * pending download; the id matches the bound message, since holders are recycled; the holder
     * still has an adapter position; and the value is at least 0. The first accepted value turns
     * the indeterminate spinner into a determinate one, and later values, such as 40, just call
     * setProgress(40).
     */
    public void updateProgress(String messageId, int value) {
        if ((message.getStatus() == Message.MessageStatus.Uploading || DownloadRegistry.getInstance().isPending(messageId)) && this.message.getMessageId().equals(messageId) && getAdapterPosition() != RecyclerView.NO_POSITION && value > -1) {
            if (progressView.isIndeterminate()) {
                progressView.stopAnimation();
                progressView.setIndeterminate(false);
            }
            progressView.setProgress(value);
        }
    }

    @Override
    public void bind(final Chat chat, Message msg) {
        super.bind(chat, msg);
        // Only a maximum width is set here, unlike the text holders, which also set a minimum.
        container.setMaxWidth(getMaxBubbleWidth());
        this.message = msg;
        this.chat = chat;
        // The comment view starts hidden and only the comment branch below shows it again.
        commentView.setVisibility(View.GONE);

        final String time = msg.getTimeLabel();
        Message.Attachment attachment = msg.getAttachment();

        fileNameView.setText(attachment.getFileName());
        // The size is turned into a string by concatenation because formatFileSize takes a string.
        fileSizeView.setText(ChatSession.formatFileSize(container.getContext(), attachment.getSize() + ""));
        fileTypeView.setText(getFileExtension(fileTypeView.getContext(), attachment.getFileName()));

        // A comment switches to the comment layout: the plain file info is hidden and the bubble
        // gets 10 dp of padding on all four sides.
        if(msg.getComment() != null) {
            textContainer.setVisibility(View.GONE);
            commentContainer.setVisibility(View.VISIBLE);
            int padding = AppPreferences.dpToPx(10.0f);
            bubbleLayout.setPadding(padding, padding, padding, padding);

            commentView.setVisibility(View.VISIBLE);
            FormService.setMessageText(commentView, msg.getComment(), isVisitor);
            commentTimeView.setText(time);

            if (isVisitor) {
                progressView.setColor(ColorUtils.resolveColor(progressView.getContext(), AttrIds.visitorCommentFileIconColor));
                fileIcon.setImageDrawable(ChatSession.getTintedDrawable(fileIcon.getContext(), DrawableRes.fileIcon, ColorUtils.resolveColor(fileIcon.getContext(), AttrIds.visitorCommentFileIconColor)));
                openLayout.setBackground(ColorUtils.createShape(GradientDrawable.OVAL, ColorUtils.resolveColor(openLayout.getContext(), AttrIds.visitorCommentFileButtonColor)));
                actionIcon.setColorFilter(ColorUtils.resolveColor(actionIcon.getContext(), AttrIds.visitorCommentFileIconColor));
                divider.setBackground(ColorUtils.createShape(GradientDrawable.OVAL, ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.visitorCommentDividerColor)));
                fileTypeView.setTextColor(ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.visitorCommentFileTypeColor));
                commentTimeView.setTextColor(ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.visitorTimeColor));
                downloadLayout.setBackground(ColorUtils.createShape(GradientDrawable.OVAL, ColorUtils.resolveColor(downloadLayout.getContext(), AttrIds.visitorCommentFileButtonColor)));
                commentView.setTextColor(ColorUtils.resolveColor(commentView.getContext(), android.R.attr.textColorPrimary));
                fileSizeView.setTextColor(ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.visitorCommentFileSizeColor));
                fileNameView.setTextColor(ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.visitorCommentFileNameColor));
            } else {
                progressView.setColor(ColorUtils.resolveColor(progressView.getContext(), AttrIds.operatorCommentFileIconColor));
                fileIcon.setImageDrawable(ChatSession.getTintedDrawable(fileIcon.getContext(), DrawableRes.fileIcon, ColorUtils.resolveColor(fileIcon.getContext(), AttrIds.operatorCommentFileIconColor)));
                openLayout.setBackground(ColorUtils.createShape(GradientDrawable.OVAL, ColorUtils.resolveColor(openLayout.getContext(), AttrIds.operatorCommentFileButtonColor)));
                actionIcon.setColorFilter(ColorUtils.resolveColor(actionIcon.getContext(), AttrIds.operatorCommentFileIconColor));
                divider.setBackground(ColorUtils.createShape(GradientDrawable.OVAL, ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.operatorCommentDividerColor)));
                fileTypeView.setTextColor(ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.operatorCommentFileTypeColor));
                commentTimeView.setTextColor(ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.operatorTimeColor));
                downloadLayout.setBackground(ColorUtils.createShape(GradientDrawable.OVAL, ColorUtils.resolveColor(downloadLayout.getContext(), AttrIds.operatorCommentFileButtonColor)));
                commentView.setTextColor(ColorUtils.resolveColor(commentView.getContext(), AttrIds.operatorMessageTextColor));
                fileSizeView.setTextColor(ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.operatorCommentFileSizeColor));
                fileNameView.setTextColor(ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.operatorCommentFileNameColor));

                commentStatusIcon.setVisibility(View.VISIBLE);
                // Boolean.TRUE.equals treats a null read status as unread.
                updateStatusIcon(commentStatusIcon, msg.getStatus(), Boolean.TRUE.equals(msg.getReadStatus()));
            }
            // The eight-value radius array gives the first four entries a 10 dp radius and leaves
            // the last four at 0, so not every corner is rounded.
            float radius = AppPreferences.dpToPx(10.0f);
            CornerBackground.apply(bubbleLayout, new float[]{radius, radius, radius, radius, 0, 0, 0, 0}, null, ColorUtils.resolveColor(container.getContext(), AttrIds.fileCommentBackgroundColor));
        } else {
            // Without a comment, the plain file layout is used, with bubble and info backgrounds
            // in the role's bubble color.
            commentView.setVisibility(View.GONE);
            commentContainer.setVisibility(View.GONE);

            textContainer.setVisibility(View.VISIBLE);

            if (isVisitor) {
                progressView.setColor(ColorUtils.resolveColor(progressView.getContext(), AttrIds.visitorFileIconColor));
                fileIcon.setImageDrawable(ChatSession.getTintedDrawable(fileIcon.getContext(), DrawableRes.fileIcon, ColorUtils.resolveColor(fileIcon.getContext(), AttrIds.visitorFileIconColor)));
                openLayout.setBackground(ColorUtils.createShape(GradientDrawable.OVAL, ColorUtils.resolveColor(openLayout.getContext(), AttrIds.visitorFileButtonColor)));
                actionIcon.setColorFilter(ColorUtils.resolveColor(actionIcon.getContext(), AttrIds.visitorFileIconColor));
                divider.setBackground(ColorUtils.createShape(GradientDrawable.OVAL, ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.visitorFileDividerColor)));
                fileTypeView.setTextColor(ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.visitorFileTypeColor));
                downloadLayout.setBackground(ColorUtils.createShape(GradientDrawable.OVAL, ColorUtils.resolveColor(downloadLayout.getContext(), AttrIds.visitorFileButtonColor)));
                fileSizeView.setTextColor(ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.visitorFileSizeColor));
                fileNameView.setTextColor(ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.visitorFileNameColor));
                textContainer.setBackgroundColor(ColorUtils.resolveColor(textContainer.getContext(), AttrIds.visitorBubbleColor));
                bubbleLayout.setBackgroundColor(ColorUtils.resolveColor(bubbleLayout.getContext(), AttrIds.visitorBubbleColor));
            } else {
                progressView.setColor(ColorUtils.resolveColor(progressView.getContext(), AttrIds.operatorFileIconColor));
                fileIcon.setImageDrawable(ChatSession.getTintedDrawable(fileIcon.getContext(), DrawableRes.fileIcon, ColorUtils.resolveColor(fileIcon.getContext(), AttrIds.operatorFileIconColor)));
                openLayout.setBackground(ColorUtils.createShape(GradientDrawable.OVAL, ColorUtils.resolveColor(openLayout.getContext(), AttrIds.operatorFileButtonColor)));
                actionIcon.setColorFilter(ColorUtils.resolveColor(actionIcon.getContext(), AttrIds.operatorFileIconColor));
                divider.setBackground(ColorUtils.createShape(GradientDrawable.OVAL, ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.operatorFileDividerColor)));
                fileTypeView.setTextColor(ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.operatorFileTypeColor));
                downloadLayout.setBackground(ColorUtils.createShape(GradientDrawable.OVAL, ColorUtils.resolveColor(downloadLayout.getContext(), AttrIds.operatorFileButtonColor)));
                fileSizeView.setTextColor(ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.operatorFileSizeColor));
                fileNameView.setTextColor(ColorUtils.resolveColor(fileNameView.getContext(), AttrIds.operatorFileNameColor));
                textContainer.setBackgroundColor(ColorUtils.resolveColor(textContainer.getContext(), AttrIds.operatorBubbleColor));
                bubbleLayout.setBackgroundColor(ColorUtils.resolveColor(bubbleLayout.getContext(), AttrIds.operatorBubbleColor));
            }
            int padding = AppPreferences.dpToPx(10.0f);
            // The bottom padding is 0, unlike the comment branch, so the time row sits directly
            // under the file info.
            bubbleLayout.setPadding(padding, padding, padding, 0);

            timeView.setText(time);

            // Only operator file bubbles show the delivery status icon.
            if(!isVisitor) {
                fileStatusIcon.setVisibility(View.VISIBLE);
                updateStatusIcon(fileStatusIcon, msg.getStatus(), Boolean.TRUE.equals(msg.getReadStatus()));
            }
        }

        // Sent: the file exists on the server, so the bubble offers either opening a local copy or
        // downloading it.
        if (msg.getStatus() == Message.MessageStatus.Sent) {
            final File file;

            if ((msg.getExtras() != null && (msg.getExtras()).getFilePath() != null)) {
                file = new File(msg.getExtras().getFilePath());
            } else {
                file = null;
            }

            // A local file counts as complete only if it exists and its recorded size is at least
            // the attachment size; for example, 500 recorded bytes against a 1000-byte attachment
            // offers a download instead. getExtras() is non-null whenever file is non-null.
            if (file != null && file.exists() && msg.getExtras().getFileSize() >= attachment.getSize()) {
                downloadLayout.setVisibility(View.GONE);
                openLayout.setVisibility(View.VISIBLE);
                actionIcon.setImageDrawable(actionIcon.getContext().getResources().getDrawable(DrawableRes.openFileIcon));
                bubbleLayout.setOnClickListener(view -> onOpenFile(file, view));
            }
            else {
                // The URL is built here and captured by the start-download lambda below.
                String url = buildDownloadUrl(chat, attachment);

                downloadLayout.setVisibility(View.VISIBLE);
                openLayout.setVisibility(View.GONE);
                // While a download is pending, the spinner runs indeterminate until updateProgress
                // supplies a value, and a bubble tap does nothing.
                if(DownloadRegistry.getInstance().isPending(msg.getMessageId())) {
                    actionIcon.setImageResource(DrawableRes.downloadingIcon);
                    progressView.setVisibility(View.VISIBLE);
                    if (!progressView.isIndeterminate()) {
                        progressView.setIndeterminate(true);
                    }
                    bubbleLayout.setOnClickListener(null);
                }
                else
                {
                    actionIcon.setImageResource(DrawableRes.downloadIcon);
                    progressView.setVisibility(View.GONE);
                    bubbleLayout.setOnClickListener(view -> startDownload(msg, url, attachment, chat,view));
                }
            }
        } else if (msg.getStatus() == Message.MessageStatus.Sending || msg.getStatus() == Message.MessageStatus.Uploading || msg.getStatus() == Message.MessageStatus.Failure) {
            // A recycled holder may still open or download another message's file on a bubble tap.
            bubbleLayout.setOnClickListener(null);
            downloadLayout.setVisibility(View.VISIBLE);
            openLayout.setVisibility(View.GONE);
            // Failure shows the failed icon with no progress; Sending and Uploading show an
            // indeterminate spinner until updateProgress supplies values.
            if (msg.getStatus() == Message.MessageStatus.Failure) {
                resetUploadState();
            } else {
                actionIcon.setImageResource(DrawableRes.downloadingIcon);
                progressView.setVisibility(View.VISIBLE);
                openLayout.setVisibility(View.GONE);
                if (!progressView.isIndeterminate()) {
                    progressView.setIndeterminate(true);
                }
            }
        }
    }
}
