/*
 * Binds one row of the chat list: the sender name, the avatar, the date separator, the status icon
 * and, for the last message only, the interactive controls (a confirm button, department chips,
 * reply suggestions or option chips). bind is the entry point. It stores the conversation and
 * resets the reusable controls. Self rows then load the avatar and call bindSuggestions, while
 * other rows get visitor-side margins and name, and every row then decides whether the date label
 * shows. Taps go to the ItemListener from setActionListener, which may be null, so each handler
 * checks it. Bubble, time, download and file-status helpers work on views the caller passes in.
 */
package app.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiConfig;

import app.ui.CornerBackground;

import app.chat3.ChatPrefs;
import app.chat3.ChatSession;
import app.chat3.ColorUtils;
import app.chat3.DepartmentUtils;
import app.chat3.DownloadRegistry;
import app.chat3.FileNameResolver;
import chatutils.LinkUtils;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.ui.customviews.FlowLayout;

import compat.DrawableLoader;

import app.conversations.ConversationsUtil;

import formatting.TextFormatter;

import files.FileShareUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlinx.coroutines.Job;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import listeners.ItemClickHandler;
import listeners.ItemListener;

import app.livechat.AttrIds;
import app.livechat.SalesIQ;
import app.livechat.DrawableRes;
import app.livechat.IdRes;
import app.livechat.LayoutRes;
import app.livechat.StringIds;


import app.chat.Message;

import app.prefs.AppPreferences;

import app.state.Chat;
import app.state.ChatAgent;

public class VisitorMessageViewHolder extends RecyclerView.ViewHolder {
    private TextView timeText;
    private ImageView statusIcon;
    private Group dateLabelGroup;
    private ImageView avatar;
    /**
     * Set once in the constructor. True sends bind through the avatar-and-suggestions branch and
     * false through the visitor-side branch; updateFileStatus also passes it to getBubbleDrawable
     * as the fromVisitor flag.
     */
    boolean self;
    private RecyclerView suggestionList;
    /**
     * One horizontal layout manager per holder, reassigned to suggestionList whenever a horizontal
     * chip list is bound, so rebinding never builds a new one.
     */
    private LinearLayoutManager horizontalLayout;
    private RelativeLayout confirmButton;
    private FlowLayout chipContainer;
    private LinearLayout confirmBox;
    private TextView senderNameText;
    private final ConstraintLayout root;
    private CardView confirmCard;
    private ItemListener actionListener;
    /**
     * Bottom margin in pixels, written by setBottomMarginPx and applied to the root by
     * resetMargins; it is zero until set.
     */
    private int bottomMargin;
    /**
     * Written by bind; bindSuggestions shows no controls while it is null. updateFileStatus
     * ignores this field and uses its own conversation argument.
     */
    private Chat conversation;
    private TextView dateLabelText;
    private View dateLabelBackground;
    /**
     * Lets the confirm tap reach the listener once per binding; bind and bindSuggestions set it
     * back to true for each new message.
     */
    private boolean confirmPending = true;
    public VisitorMessageViewHolder(View itemView, boolean self)
    {
        // Every child view is looked up once here so each rebind reuses the same references; fonts
        // and the date-label tint are set here because they do not change per message.
        super(itemView);
        this.self = self;

        root = itemView.findViewById(IdRes.clv_root);
        avatar =  itemView.findViewById(IdRes.clv_avatar);
        senderNameText = itemView.findViewById(IdRes.clv_message);
        senderNameText.setTypeface(AppPreferences.getRegularFont());

        suggestionList = itemView.findViewById(IdRes.rv_chips);
        horizontalLayout = new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false);
        chipContainer = itemView.findViewById(IdRes.fl_chips);
        confirmCard = itemView.findViewById(IdRes.cv_confirm);
        confirmBox = itemView.findViewById(IdRes.cl_confirm);
        confirmButton = itemView.findViewById(IdRes.chip_confirm);
        timeText = itemView.findViewById(IdRes.message_time);
        timeText.setTypeface(AppPreferences.getRegularFont());
        statusIcon = itemView.findViewById(IdRes.message_status_icon);

        dateLabelGroup = itemView.findViewById(IdRes.dateLabel_group);
        dateLabelBackground = itemView.findViewById(IdRes.dateLabelBackground_collapsed);
        // SRC_IN keeps the shape and alpha of the date label background and replaces its colour
        // with the status bar colour attribute of the current theme.
        dateLabelBackground.getBackground().setColorFilter(ColorUtils.getAttrColor(dateLabelBackground.getContext(), AttrIds.salesIQStatusBarColor), PorterDuff.Mode.SRC_IN);
        dateLabelText = itemView.findViewById(IdRes.dateLabel_collapsed);
        dateLabelText.setTypeface(AppPreferences.getRegularFont());
    }

    private void resetMargins() {
        // The cast needs the root's parent to give it MarginLayoutParams. Top, start, end and
        // left/right are zeroed and only the bottom keeps bottomMargin, which clears margins a
        // recycled row may have had.
        ViewGroup.MarginLayoutParams set = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        set.setMargins(0, 0,0, bottomMargin);
        // Relative start/end margins take precedence over left/right once resolved, so they are
        // zeroed too, or a value set earlier would still apply.
        set.setMarginStart(0);
        set.setMarginEnd(0);
    }


    private void onConfirmClick(View v)
    {
        // The flag is cleared before the listener call, so repeat taps do nothing until the next
        // bind. With no listener the flag stays true, so a tap after a listener is set still
        // works.
        if(confirmPending && actionListener != null) {
            confirmPending = false;
            actionListener.onConfirmClicked();
        }
    }

    private void onSuggestionClicked(final String text, final String id, View v)
    {
        // With no listener nothing happens and the chips stay visible.
        if(actionListener != null) {
            // The chip text is passed both as the message and as the fourth argument, with the
            // chip's id; plain-value chips carry the empty id that bindSuggestions gave them.
            actionListener.onSendMessage(text, Message.MessageType.WidgetSuggestions, text, id);
            // Hiding the flow of chips after sending removes the other choices from this row.
            chipContainer.setVisibility(View.GONE);
        }
    }

    private void loadAvatar( Message message)
    {
        // Nothing is loaded unless the avatar is already visible, so callers have to set
        // visibility through setAvatarVisibility before bind.
        if(avatar!=null && avatar.getVisibility() == View.VISIBLE) {
            // SRC_ATOP tints only the pixels the avatar background already draws, using the avatar
            // background colour attribute.
            avatar.getBackground().setColorFilter(ColorUtils.getAttrColor(avatar.getContext(), AttrIds.salesIQAvatarBg), PorterDuff.Mode.SRC_ATOP);
            Drawable defaultSupportPlaceholder;
            // Placeholder choice: bots get the bot icon; others get the dark default when the
            // theme name equals "DARK" ignoring case, and the light default otherwise.
            if(message.isBot()) {
                defaultSupportPlaceholder = DrawableLoader.getDrawable(root.getContext(), DrawableRes.siq_ic_bot_avatar);
            }
            else if("DARK".equalsIgnoreCase(ColorUtils.getThemeName(root.getContext())))
            {
                defaultSupportPlaceholder = DrawableLoader.getDrawable(root.getContext(), DrawableRes.siq_ic_default_avatar_dark);
            }
            else
            {
                defaultSupportPlaceholder = DrawableLoader.getDrawable(root.getContext(), DrawableRes.siq_ic_default_avatar_light);
            }
            avatar.setImageDrawable(defaultSupportPlaceholder);

            // Messages carrying visitor info get the visitor placeholder for the theme and no
            // remote load is started.
            if (message.getMeta() != null && message.getMeta().getVisitorInfo() != null) {
                Drawable defaultVisitorPlaceholder;
                if(ColorUtils.getThemeName(avatar.getContext()).equalsIgnoreCase("DARK")) {
                    defaultVisitorPlaceholder = DrawableLoader.getDrawable(root.getContext(), DrawableRes.ic_default_visitor_avatar_dark);
                }
                else {
                    defaultVisitorPlaceholder = DrawableLoader.getDrawable(root.getContext(), DrawableRes.ic_default_visitor_avatar_light);
                }
                avatar.setImageDrawable(defaultVisitorPlaceholder);
            } else {
                // A null sender or the "form_sender" sender keeps the placeholder and no url is
                // built.
                if(message.getSender() != null && !message.getSender().equals("form_sender")) {
                    final String url = ApiConfig.getAvatarUrl(message.getSender(), message.isBot());
                    // Copied into a final local so the anonymous listener below can capture it.
                    final Drawable placeholder = defaultSupportPlaceholder;
                    // Returning true from both callbacks tells Glide the listener has handled the
                    // result, so Glide itself sets neither the loaded image nor an error drawable
                    // on the view.
                    FileShareUtil.loadImage(avatar, url, null, false, true, new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // A failed load puts the support placeholder back.
                            avatar.setImageDrawable(placeholder);
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Only apply the image if this view still shows the same avatar url
                            if(model == url) {
                                avatar.setImageDrawable(resource);
                            }
                            return true;
                        }
                    }, placeholder, message.getSender());
                }
            }
        }
    }

    /**
     * When wrapContent is true, the bubble wraps its content and the time always goes in timeView. When
     * wrapContent is false, the bubble takes the 240dp fixed width and, for the last message, the time
     * moves to lastTimeView if one exists. lastTimeView may be null; timeView must not be.
     */
    void bindTextVisibility(Message message, boolean wrapContent, ViewGroup textBubble, TextView timeView, TextView lastTimeView, boolean showDirectly) {
        // The time label is read once and written into whichever time view ends up visible.
        String time = message.getTimeLabel();

        // The cast requires textBubble to sit directly in a ConstraintLayout.
        ConstraintLayout.LayoutParams bubbleLayoutParams = (ConstraintLayout.LayoutParams) textBubble.getLayoutParams();
            if (wrapContent) {
                bubbleLayoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                bubbleLayoutParams.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;

                if(lastTimeView != null) {
                    lastTimeView.setVisibility(View.GONE);
                }

                timeView.setVisibility(View.VISIBLE);
                timeView.setText(time);
            } else {
                // Only the width changes in this branch; the height keeps whatever value the
                // params already had.
                bubbleLayoutParams.width = getMaxBubbleWidth();
                // Example: wrapContent false, last message, lastTimeView present → lastTimeView
                // shows the time and timeView is hidden; a middle message does the reverse.
                if(message.isLastMessage()) {
                    if(lastTimeView != null) {
                        lastTimeView.setVisibility(View.VISIBLE);
                        lastTimeView.setText(time);
                        timeView.setVisibility(View.GONE);
                    } else {
                        timeView.setVisibility(View.VISIBLE);
                        timeView.setText(time);
                    }
                } else {
                    if(lastTimeView != null) {
                        lastTimeView.setVisibility(View.GONE);
                    }
                    timeView.setVisibility(View.VISIBLE);
                    timeView.setText(time);
                }
            }
            // The params are reassigned so the new width is applied on the next layout.
            textBubble.setLayoutParams(bubbleLayoutParams);
    }

    void applyBubbleBackground(ViewGroup textBubble, int colorAttr) {
        // Corner radius 12dp converted to pixels; the fill colour is the theme attribute colorAttr
        // resolved in the bubble's own context.
        CornerBackground.apply(textBubble, null, AppPreferences.dpToPx(12f), ColorUtils.getAttrColor(textBubble.getContext(), colorAttr));
    }

    public int getMaxBubbleWidth() {
        // Fixed width given to non-wrapping bubbles in bindTextVisibility.
        return AppPreferences.dpToPx(240);
    }

    /**
     * Without an application manager this falls back to 270dp. Otherwise it returns 68% of the screen
     * width, truncated: for example, a 1080px-wide screen gives (int)(734.4) = 734.
     */
    public int getMaxTextWidth()
    {
        if(SalesIQ.getApplicationManager() != null) {
            // The width comes from the application context's display metrics, so it is the screen
            // width, not the width of the list or row.
            Resources resources = MobilistenInitProvider.getAppContext().getResources();
            android.util.DisplayMetrics metrics = resources.getDisplayMetrics();
            int widthPixels = metrics.widthPixels;
            return (int) (widthPixels * 0.68);
        }
        return getDefaultMaxWidth();
    }

    Drawable getBubbleDrawable( Context context, boolean fromVisitor, boolean attachmentStyle) {
        // The zero start value is never used, since each of the four branches assigns an
        // attribute.
        int attr = 0;
        // The two flags choose one of four colour attributes; for example fromVisitor false and
        // attachmentStyle true selects the operator attachment icon colour, which then tints the
        // bubble drawable.
        if (fromVisitor)
        {
            if (attachmentStyle)
            {
                attr = AttrIds.salesIQVisitorAttachmentIconColor;
            }
            else
            {
                attr = AttrIds.salesIQVisitorIconColor;
            }
        }
        else
        {
            if (attachmentStyle)
            {
                attr = AttrIds.salesIQOperatorAttachmentIconColor;
            }
            else
            {
                attr = AttrIds.salesIQOperatorIconColor;
            }
        }
        return ChatSession.getTintedDrawable(
                context, DrawableRes.siq_bg_bubble,
                ColorUtils.getAttrColor(context, attr));
    }

    public String getDownloadUrl(Message message)
    {
        // Path built from the session screen name and the conversation id; the attachment details
        // follow as query parameters.
        String url =
                ApiConfig.getBaseUrl() +
                        String.format("/visitor/v2/%1$s/conversations/%2$s/download",
                                ChatSession.getScreenName(), message.getConversationId());
        // If anything below throws, such as a null attachment or a failed encoding, the exception
        // is logged and the url is returned with only the parts appended before the failure.
        try
        {
            url += "?url=" + message.getAttachment().getUrl();
            url += "&file_size=" + message.getAttachment().getSize();
            // Only the file name is URL-encoded with UTF-8; the attachment url and size are
            // appended as they are.
            url +=
                    "&file_name=" + URLEncoder.encode(message.getAttachment().getFileName(), "UTF-8");
        }
        catch(Exception exp)
        {
            ChatSession.logException(exp);
        }
        return url;
    }

    public int getDefaultMaxWidth() {
        // Fallback used by getMaxTextWidth when no application manager exists.
        return AppPreferences.dpToPx(270);
    }

    public ConstraintLayout getRoot() {
        return root;
    }

    public ImageView getStatusIcon() {
        return statusIcon;
    }

    public void updateFileStatus(Chat conversation, Message message, ImageView statusIcon, ItemClickHandler messageActionHandler, Function2<Boolean, Message, Unit> onLoadFinished) {
        // Acts on the file row according to message status: Sent starts or stops a download,
        // Uploading cancels, and Failure retries. Each path that changes something calls
        // onLoadFinished with true and the message, or the value Message.withStatus returns for
        // the new status.
        if(message.getStatus() == Message.MessageStatus.Sent) {

            // A sent message without an attachment leaves everything untouched and does not call
            // onLoadFinished.
            if (message.getAttachment() == null)
                return;

            String url = getDownloadUrl(message);
            File file = null;
            boolean downloadRequired = true;

            // The local copy is only looked for at the path stored in the message extras.
            if (message.getExtras() != null && message.getExtras().getFilePath() != null)
                file = new File(message.getExtras().getFilePath());

            // A local file counts as complete only when it exists and the recorded file size is at
            // least the attachment size; for example 500 recorded bytes against a 1000-byte
            // attachment still needs a download.
            if (file != null && file.exists() && message.getExtras() != null && message.getExtras().getFileSize() >= message.getAttachment().getSize()) {
                downloadRequired = false;

                // A complete video is handed to the handler; in this path onLoadFinished is not
                // called.
                if (message.getMessageType() == Message.MessageType.Video) {
                    if(messageActionHandler != null && message.getExtras() != null && message.getExtras().getFilePath() != null) {
                        messageActionHandler.onVideoReady(new File(message.getExtras().getFilePath()));
                    }
                }

            }

            if(downloadRequired) {
                // If the registry already has this message pending, it is marked finished and the
                // status icon gets the plain bubble drawable back; otherwise a new download is
                // queued.
                if (url != null && DownloadRegistry.getInstance().isPending(message.getMessageId())) {
                    DownloadRegistry.getInstance().markFinished(message.getMessageId());
                    if (statusIcon != null) {
                        // Bubble colour follows self as the visitor flag, with the attachment
                        // style chosen when the message has a comment.
                        statusIcon.setImageDrawable(getBubbleDrawable(statusIcon.getContext(), self, message.getComment() != null));
                    }
                } else {
                    // The saved file name comes from the attachment name combined with the
                    // session's tag for this message id; the attachment size is passed with it.
                    DownloadRegistry.getInstance().enqueue(message.getChatId(), message.getMessageId(), url, FileNameResolver.INSTANCE.resolve(message.getAttachment().getFileName(), ChatSession.getFileNameTag(message.getMessageId())), message.getAttachment().getSize());
                }
                onLoadFinished.invoke(true, message);
            }
        }
        else  if(message.getStatus() == Message.MessageStatus.Uploading) {
            // Upload jobs are keyed as chatId_messageId; for example chat "c1" and message "m9"
            // give "c1_m9".
            Job uploadTask =ChatPrefs.uploadJobs.get(message.getChatId()+"_"+message.getMessageId());
            // Only an active job is cancelled and removed; an inactive entry is left in the map.
            if(uploadTask!=null&&uploadTask.isActive())
            {
                uploadTask.cancel(null);
                ChatPrefs.uploadJobs.remove(message.getChatId()+"_"+message.getMessageId());
            }
            // The handler is told about the cancel even when no active job was found, and the row
            // is then reported as Failure.
            messageActionHandler.onCancelUpload(message.getChatId(),message.getMessageId());
            onLoadFinished.invoke(true, Message.withStatus(message, Message.MessageStatus.Failure));
        }
        else if(message.getStatus() == Message.MessageStatus.Failure)
        {
            // In a conversation with status 4 a failed upload is not retried and nothing is
            // reported.
            if(conversation.getStatus() == 4)
                return;
            if(messageActionHandler!=null)
                messageActionHandler.onRetryUpload(message.getChatId(),message.getMessageId());
            // The row is reported as Uploading whether or not a handler was there to start the
            // retry.
            onLoadFinished.invoke(true, Message.withStatus(message, Message.MessageStatus.Uploading));
        }
    }

    public void bindSuggestions(Message message) {
        // Every control is hidden and the confirm guard re-armed first, so a recycled row never
        // keeps chips from a previous message.
        resetMargins();
        suggestionList.setVisibility(View.GONE);
        chipContainer.setVisibility(View.GONE);
        confirmCard.setVisibility(View.GONE);
        confirmPending = true;

        // Controls appear only when a conversation is set, its status is not 4, this is the last
        // message, meta exists and isTyping returns null; otherwise the row stays bare.
        if(conversation != null && conversation.getStatus() != 4 && message.isLastMessage() && message.getMeta() != null && message.isTyping() == null) {
            if (message.getMeta().getIsInteractive() != null && Boolean.TRUE.equals(message.getMeta().getIsInteractive())) {
                // A confirmation is shown only when there is no options list, and it takes
                // priority over suggestions.
                if (message.getMeta().getIsConfirmation() != null && Boolean.TRUE.equals(message.getMeta().getIsConfirmation()) && message.getMeta().getOptions() == null) {
                    confirmCard.setVisibility(View.VISIBLE);
                    confirmBox.setBackground(ColorUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(confirmBox.getContext(), AttrIds.salesIQTheme1), AppPreferences.dpToPx(20.0f), AppPreferences.dpToPx(1.5f), ColorUtils.getAttrColor(confirmCard.getContext(), AttrIds.salesIQConfirmBorderColor)));
                    // The click listener is set again on every bind; the return skips the
                    // suggestion and option paths.
                    confirmButton.setOnClickListener((v) -> {
                        onConfirmClick(v);
                    });
                    return;
                }

                if (message.getMeta().getSuggestions() != null) {
                    // The chips list departments from DepartmentUtils, not the message's
                    // suggestion contents; the first argument is true when the conversation status
                    // is 5 or 6.
                    ArrayList<ChatAgent> suggestions = DepartmentUtils.getFilteredDepartments(conversation.getStatus() == 5 || conversation.getStatus() == 6, null);
                    // An empty department list shows no control at all.
                    if(suggestions.size()>0) {
                        // A style equal to "VERTICAL" ignoring case gives a wrapping flow of
                        // chips; any other value, null included, gives the horizontal list.
                        if("VERTICAL".equalsIgnoreCase(ColorUtils.getSuggestionLayoutStyle(root.getContext()))) {
                            chipContainer.setVisibility(View.VISIBLE);
                            // Old chips are removed before adding, or each rebind would append
                            // another full set.
                            chipContainer.removeAllViews();
                            for (int i = 0; i < suggestions.size(); i++) {
                                final ChatAgent agent = suggestions.get(i);
                                // The chip is inflated without a parent, so its layout params are
                                // supplied explicitly as WRAP_CONTENT.
                                View view = LayoutInflater.from(itemView.getContext()).inflate(LayoutRes.siq_chip, null);
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                LinearLayout layout = view.findViewById(IdRes.suggestion_chip);
                                layout.setLayoutParams(lp);

                                layout.setBackground(ColorUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(layout.getContext(), AttrIds.salesIQAvatarBg), AppPreferences.dpToPx(20.0f), AppPreferences.dpToPx(1.5f), ColorUtils.getAttrColor(layout.getContext(), AttrIds.salesIQDepartmentChipBorderColor)));
                                LinearLayout chipBox = view.findViewById(IdRes.chip_box);
                                View dot = view.findViewById(IdRes.dot);
                                GradientDrawable drawable = new GradientDrawable();
                                drawable.setShape(GradientDrawable.OVAL);
                                // The dot uses the active colour when the agent can accept chats
                                // and the offline colour otherwise.
                                drawable.setColor(agent.canAcceptChat() ? ColorUtils.getAttrColor(dot.getContext(), AttrIds.salesIQAgentActive) : ColorUtils.getAttrColor(dot.getContext(), AttrIds.salesIQAgentOffline));
                                androidx.core.view.ViewCompat.setBackground(dot, drawable);

                                TextView departmentText = view.findViewById(IdRes.suggestion_text);
                                String departmentName = ChatSession.unescapeHtml(agent.getName());
                                // The unescaped name is shown, falling back to the raw name when
                                // unescaping returns null.
                                departmentText.setText(departmentName != null ? departmentName : agent.getName());

                                chipContainer.addView(view);
                                // A tap hands the department to the listener; nothing happens if
                                // none is set.
                                chipBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (actionListener != null) {
                                            actionListener.onDepartmentClicked(agent);
                                        }
                                    }
                                });
                            }
                        } else {
                            suggestionList.setVisibility(View.VISIBLE);
                            suggestionList.setClipToPadding(false);
                            suggestionList.setLayoutManager(horizontalLayout);
                            suggestionList.setAdapter(new SuggestionAdapter(suggestions));
                        }
                    }
                } else {
                    if (message.getMeta().getOptions() != null) {
                        List<String> options = message.getMeta().getOptions();
                        if (options != null) {
                            suggestionList.setVisibility(View.VISIBLE);
                            suggestionList.setClipToPadding(false);
                            suggestionList.setLayoutManager(horizontalLayout);
                            // Options are always shown as a horizontal list, whatever the layout
                            // style.
                            suggestionList.setAdapter(new StringChipAdapter(options));
                        }
                    }
                }
            } else {
                if (message.getMeta().getSuggestions() != null) {
                    // Items may be maps or plain values, so the list is kept as Objects and
                    // converted per item.
                    List<Object> suggestions = message.getMeta().getSuggestions();
                    if(suggestions.size()>0) {
                        if("VERTICAL".equalsIgnoreCase(ColorUtils.getSuggestionLayoutStyle(root.getContext()))) {
                            chipContainer.setVisibility(View.VISIBLE);
                            chipContainer.removeAllViews();
                            for (int i = 0; i < suggestions.size(); i++) {
                                final String suggestion;
                                final String id;
                                // A suggestion can be a map carrying "text" and "id", or a
                                // plain value whose id becomes "".
                                if (suggestions.get(i) instanceof Map) {
                                    Map metaObject = (Map) suggestions.get(i);
                                    suggestion = ChatSession.asString(metaObject.get("text"));
                                    // A map without an "id" key passes whatever asString returns
                                    // for null.
                                    id = ChatSession.asString(metaObject.get("id"));
                                } else {
                                    suggestion = ChatSession.asString(suggestions.get(i));
                                    id = "";
                                }
                                View view = LayoutInflater.from(itemView.getContext()).inflate(LayoutRes.siq_chip_bubble, null);
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                LinearLayout layout = view.findViewById(IdRes.suggestion_chip_bubble);
                                layout.setLayoutParams(lp);

                                layout.setBackground(ColorUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(layout.getContext(), AttrIds.salesIQSuggestionChipColor), AppPreferences.dpToPx(20.0f), AppPreferences.dpToPx(1.5f), ColorUtils.getAttrColor(layout.getContext(), AttrIds.salesIQSuggestionChipBorderColor)));
                                RelativeLayout chipBox = view.findViewById(IdRes.chip_box_bubble);
                                TextView suggestionText = view.findViewById(IdRes.suggestion_text_bubble);
                                suggestionText.setTypeface(AppPreferences.getRegularFont());
                                // Text width is capped at the maximum text width minus 10dp; with
                                // an application manager on a 1080px screen that is 734px minus
                                // the 10dp in pixels.
                                suggestionText.setMaxWidth(getMaxTextWidth()-AppPreferences.dpToPx(10));
                                suggestionText.setText(suggestion);
                                chipContainer.addView(view);

                                // Each lambda captures its own text and id, so a tap sends the
                                // matching suggestion.
                                chipBox.setOnClickListener((v) -> {
                                    onSuggestionClicked(suggestion, id, v);
                                });
                            }
                        } else {
                            suggestionList.setVisibility(View.VISIBLE);
                            suggestionList.setClipToPadding(false);
                            suggestionList.setLayoutManager(horizontalLayout);
                            // The horizontal path uses ChipAdapter, whose taps send only the text.
                            suggestionList.setAdapter(new ChipAdapter(suggestions));
                        }
                    }
                }
                message.getMeta().getInputCard();
            }
        }
    }

    public void updateStatusIcon(ImageView statusIcon, Message.MessageStatus status, Boolean read) {
        // This holder's own icon is hidden first; only the last branch makes it visible again,
        // while the first two branches draw on the icon that was passed in.
        if(this.statusIcon!=null)
        {
            this.statusIcon.setVisibility(View.GONE);
        }
        if (status == Message.MessageStatus.Sent) {
            int sentResource;
            int color ;
            // The double check needs read receipts enabled in the session and read true; otherwise
            // the single check with the sent colour is used.
            if (ChatSession.isReadReceiptEnabled() && read) {
                // Content descriptions let screen readers announce the delivery state.
                statusIcon.setContentDescription("Message read");
                sentResource = DrawableRes.siq_checkmark_double;
                color = ColorUtils.getAttrColor(statusIcon.getContext(), AttrIds.salesIQReadIconColor);
            } else {
                statusIcon.setContentDescription("Message sent");
                sentResource = DrawableRes.siq_checkmark4;
                color = ColorUtils.getAttrColor(statusIcon.getContext(), AttrIds.salesIQSentIconColor);
            }
            statusIcon.setImageDrawable(ChatSession.getTintedDrawable(
                    statusIcon.getContext(), sentResource, color));
        } else if (status == Message.MessageStatus.Sending || status == Message.MessageStatus.Uploading) {
            statusIcon.setContentDescription("Message sending");
            statusIcon.setImageDrawable(ChatSession.getTintedDrawable(
                    statusIcon.getContext(), DrawableRes.siq_clock_small_inv,
                    ColorUtils.getAttrColor(statusIcon.getContext(), AttrIds.salesIQSendingIconColor)));
        } else {
            // Other statuses, Failure among them, show this holder's icon and leave the passed
            // icon's drawable as it was.
            if (this.statusIcon != null) {
                this.statusIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    public boolean isSelf() {
        return self;
    }

    /**
     * Sets the conversation before bindSuggestions reads it and resets confirmPending and the control
     * visibility for the recycled row. For self rows the start margin is 10dp, or 50dp when
     * operator images are shown, which lines the name up past the avatar.
     */
    public void bind( Chat conversation, Message message)
    {
        this.conversation = conversation;
        confirmPending = true;
        suggestionList.setVisibility(View.GONE);
        chipContainer.setVisibility(View.GONE);
        confirmCard.setVisibility(View.GONE);
        // These params are edited in both branches and applied once, after the branch.
        ConstraintLayout.LayoutParams textParams = (ConstraintLayout.LayoutParams) senderNameText.getLayoutParams();
        if (self)
        {
            // loadAvatar does nothing unless the avatar was made visible before bind.
            loadAvatar( message);
            senderNameText.setText(TextFormatter.getInstance().format(ChatSession.unescapeHtml(message.getDisplayName())));
            // Messages carrying visitor info get the alternate name colour.
            if (message.getMeta() != null && message.getMeta().getVisitorInfo() != null) {
                senderNameText.setTextColor(
                        ColorUtils.getAttrColor(senderNameText.getContext(), AttrIds.salesIQSenderNameAltColor));
            }
            else
            {
                senderNameText.setTextColor(
                        ColorUtils.getAttrColor(senderNameText.getContext(), AttrIds.salesIQSenderNameColor));
            }
            int margin = AppPreferences.dpToPx(10);
            if (ChatSession.isOperatorImageShown())
            {
                margin += AppPreferences.dpToPx(40);
            }


            textParams.setMargins(margin, 0, 0, AppPreferences.dpToPx(4));
            textParams.setMarginStart(margin);
            textParams.setMarginEnd(0);
            // Only self rows go on to the interactive controls.
            bindSuggestions(message);
        }
        else
        {
            // Visitor rows reset the root margins and hide the status icon, showing it again only
            // for a failed message.
            resetMargins();
            statusIcon.setVisibility(View.GONE);
            // The visitor's own name is shown only when names are enabled and the name is not
            // empty; otherwise the localized "you" string is used.
            if(ChatSession.isVisitorNameShown() && !ChatSession.isEmptyName(message.getDisplayName())) {
                senderNameText.setText(TextFormatter.getInstance().format(ChatSession.unescapeHtml(message.getDisplayName())));
            }
            else
            {
                senderNameText.setText(senderNameText.getContext().getResources().getString(StringIds.siq_you));
            }
            // Visitor rows put the gap on the end side: 10dp right and 5dp end margin.
            textParams.setMargins(0, 0,AppPreferences.dpToPx(10), AppPreferences.dpToPx(4));
            textParams.setMarginStart(0);
            textParams.setMarginEnd(AppPreferences.dpToPx(5));
            if (message.getStatus() == Message.MessageStatus.Failure)
            {
                statusIcon.setVisibility(View.VISIBLE);
            }
        }

        senderNameText.setLayoutParams(textParams);

        // The date label for the message's client time is compared with the localized "today" and
        // "yesterday" strings below.
        String dateLabel = ChatSession.getDateLabel(senderNameText.getContext(), message.getClientTime());
        String time = message.getTimeLabel();
        // For today the time stays alone; otherwise it is prefixed, for example a label "Mon" and
        // time "10:30" give "Mon, 10:30".
        time = dateLabel.equals(senderNameText.getContext().getResources().getString(StringIds.siq_today)) ? time : dateLabel + ", " + time;
        // The date separator is only shown for a known chat or an active conversation
        if (conversation != null || ConversationsUtil.INSTANCE.getActiveChat() != null && ConversationsUtil.INSTANCE.getActiveChat().getId() != null) {
            // For today or yesterday the separator shows only that word, with no time.
            if(dateLabel.equals(senderNameText.getContext().getResources().getString(StringIds.siq_today)) || dateLabel.equals(senderNameText.getContext().getResources().getString(StringIds.siq_yesterday))) {
                time = dateLabel;
            }
            // The separator is hidden for a non-first message whose previous time is -1, or whose
            // previous time has the same date label and is not -2; the first message and a
            // previous time of -2 always reach the else branch.
            if((!message.isFirstMessage()) && message.getPreviousMessageTime() == -1L || ChatSession.getDateLabel(senderNameText.getContext(), message.getPreviousMessageTime()).equalsIgnoreCase(dateLabel) && message.getPreviousMessageTime() != -2L && !message.isFirstMessage()) {
                dateLabelGroup.setVisibility(View.GONE);
            } else {
                // A non-first message that starts a new date hides its name but keeps its space;
                // bind never sets the name back to VISIBLE, only setTextVisibility does.
                if(!message.isFirstMessage()) {
                    if(conversation != null) {
                        senderNameText.setVisibility(View.INVISIBLE);
                    }
                }
                // When the outer condition fails, the separator group keeps whatever visibility it
                // had from the previous binding.
                dateLabelGroup.setVisibility(View.VISIBLE);
                dateLabelText.setText(time);
            }
        }
    }

    public void setAvatarVisibility( int visible)
    {
        // Takes a View visibility constant; it must be set before bind, because loadAvatar checks
        // it.
        if(avatar!=null) {
            avatar.setVisibility(visible);
        }
    }

    public void setBottomMarginPx(int bottomMargin)
    {
        // Pixels; stored only and applied at the next resetMargins call.
        this.bottomMargin = bottomMargin;
    }

    public void setTextVisibility( int visibility) {
        senderNameText.setVisibility(visibility);
    }

    void enableLinks(TextView label)
    {
        // The movement method makes link spans in the label respond to taps.
        label.setMovementMethod(LinkUtils.getMovementMethod());
    }

    public void setActionListener(ItemListener actionListener)
    {
        // May be null; every tap handler in this class checks for that before calling it.
        this.actionListener = actionListener;
    }

    /**
     * Horizontal chips for non-interactive suggestions. A map item shows its "text", as on the
     * vertical path. A tap sends the text with no type or id.
     */
    class ChipAdapter extends RecyclerView.Adapter<ChipAdapter.ChipHolder> {
        /**
         * Raw list, since items can be maps or plain values.
         */
        List items;
        ChipAdapter(List items)
        {
            this.items = items;
        }

        @Override
        public void onBindViewHolder( ChipHolder viewHolder, int position)
        {
            // Example: a map {"text":"Yes","id":"1"} shows "Yes" and a plain "No" shows "No".
            final String text = ChatSession.asString(items.get(position) instanceof Map ? ((Map) items.get(position)).get("text") : items.get(position));
            viewHolder.label.setText(text);
            viewHolder.chipBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(actionListener != null) {
                        actionListener.onSendMessage(text, null, null, null);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list shows an empty strip instead of throwing.
            if(items==null)
            {
                return 0;
            }
            return items.size();
        }

        @Override
        public ChipHolder onCreateViewHolder( ViewGroup viewGroup, int viewType)
        {
            // Inflated with the parent but not attached, so the chip keeps its own layout params
            // inside the list.
            return new ChipHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.siq_chip_bubble, viewGroup, false));
        }

        public class ChipHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            RelativeLayout chipBox;
            TextView label;
            public ChipHolder(View itemView) {
                // Background and font are set once per holder because they do not depend on the
                // item; binding only changes the label and click listener.
                super(itemView);
                layout = itemView.findViewById(IdRes.suggestion_chip_bubble);
                layout.setBackground(ColorUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(layout.getContext(),
                        AttrIds.salesIQSuggestionChipColor), AppPreferences.dpToPx(20.0f), AppPreferences.dpToPx(1.5f), ColorUtils.getAttrColor(layout.getContext(), AttrIds
                        .salesIQSuggestionChipBorderColor)));
                chipBox = itemView.findViewById(IdRes.chip_box_bubble);
                label = itemView.findViewById(IdRes.suggestion_text_bubble);
                label.setTypeface(AppPreferences.getRegularFont());
            }
        }
    }

    /**
     * Horizontal chips for the options list of an interactive message.
     */
    class StringChipAdapter extends RecyclerView.Adapter<StringChipAdapter.StringChipHolder> {
        private List items;
        StringChipAdapter(List items)
        {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            if(items==null)
            {
                return 0;
            }
            return items.size();
        }

        @Override
        public void onBindViewHolder( StringChipHolder viewHolder, int position)
        {
            // The cast requires every option to be a String.
            final String text = (String)(items.get(position));
            viewHolder.label.setText(text);
            viewHolder.chipBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(actionListener != null) {
                        // The position is captured at bind time; the second argument is true only
                        // for the first option.
                        actionListener.onOptionClicked(text, position == 0?true:false);
                    }
                }
            });
        }

        @Override
        public StringChipHolder onCreateViewHolder( ViewGroup viewGroup, int viewType)
        {
            return new StringChipHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.siq_chip_bubble, viewGroup, false));
        }

        public class StringChipHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            RelativeLayout chipBox;
            TextView label;
            public StringChipHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(IdRes.suggestion_chip_bubble);
                layout.setBackground(ColorUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(layout.getContext(),
                        AttrIds.salesIQSuggestionChipColor), AppPreferences.dpToPx(20.0f), AppPreferences.dpToPx(1.5f), ColorUtils.getAttrColor(layout.getContext(), AttrIds
                        .salesIQSuggestionChipBorderColor)));
                chipBox = itemView.findViewById(IdRes.chip_box_bubble);
                label = itemView.findViewById(IdRes.suggestion_text_bubble);
                label.setTypeface(AppPreferences.getRegularFont());
            }
        }
    }

    /**
     * Horizontal department chips, matching the vertical flow built in bindSuggestions.
     */
    class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionHolder> {
        ArrayList<ChatAgent> suggestions;
        SuggestionAdapter(ArrayList<ChatAgent> suggestions)
        {
            this.suggestions = suggestions;
        }

        @Override
        public int getItemCount() {
            if(suggestions==null)
            {
                return 0;
            }
            return suggestions.size();
        }

        @Override
        public void onBindViewHolder( SuggestionHolder viewHolder, int position)
        {
            // Items come from DepartmentUtils, not from the message.
            final ChatAgent agent = suggestions.get(position);
            String departmentName = ChatSession.unescapeHtml(agent.getName());

            if(departmentName != null) {
                viewHolder.label.setText(departmentName);
            } else {
                viewHolder.label.setText(agent.getName());
            }
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            // Same colour rule as the vertical path: active colour when the agent can accept
            // chats, offline colour otherwise.
            drawable.setColor(agent.canAcceptChat() ? ColorUtils.getAttrColor(viewHolder.colorDot.getContext(), AttrIds.salesIQAgentActive) : ColorUtils.getAttrColor(viewHolder.colorDot.getContext(), AttrIds.salesIQAgentOffline));
            androidx.core.view.ViewCompat.setBackground(viewHolder.colorDot, drawable);

            viewHolder.chipRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(actionListener != null) {
                        actionListener.onDepartmentClicked(agent);
                    }
                }
            });
        }

        @Override
        public SuggestionHolder onCreateViewHolder( ViewGroup viewGroup, int viewType)
        {
            return new SuggestionHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.siq_chip, viewGroup, false));
        }

        public class SuggestionHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            LinearLayout chipRow;
            TextView label;
            View colorDot;
            public SuggestionHolder(View itemView) {
                // Background and font are set once per holder; each bind only updates the label,
                // the dot colour and the click listener.
                super(itemView);
                layout = itemView.findViewById(IdRes.suggestion_chip);
                layout.setBackground(ColorUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(layout.getContext(),
                        AttrIds.salesIQAvatarBg), AppPreferences.dpToPx(20.0f), AppPreferences.dpToPx(1.5f), ColorUtils.getAttrColor(layout.getContext(), AttrIds
                        .salesIQDepartmentChipBorderColor)));
                chipRow = itemView.findViewById(IdRes.chip_box);
                label = itemView.findViewById(IdRes.suggestion_text);
                label.setTypeface(AppPreferences.getRegularFont());
                colorDot = itemView.findViewById(IdRes.dot);
            }
        }
    }

}
