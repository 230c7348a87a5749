/*
 * Gathers the chat screen's views from the inflated root in one pass in the constructor and keeps
 * them in final fields, so the screen looks each one up only once. Where several fields name one
 * view, each alias is assigned from that view's single lookup, so they share one object. Only the
 * operator's name view stays private and is written through its setter.
 */
package holders;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.livechat.R;

/**
 * The chat screen's views (layout fragment_chat): the message list, the message box with its send button, the
 * banners and bars above them (connected to an operator, queue, end timer, hand-off, consent, help, closed), and the
 * voice-note recorder, and Skip for the form's question. Several names the screen uses stand for one view.
 */
public class ChatViewHolder {
    /**
     * rootLayout is the one lookup behind chatView and containerView; the three fields hold the
     * same view, so hiding or padding it through any name changes them all.
     */
    public final View rootLayout;
    public final View chatView;
    public final View containerView;
    public final View contentView;
    public final View backgroundView;
    public final View connectedBannerLayout;
    /**
     * Private, unlike its neighbours: the name is written only through setConnectedToName.
     */
    private final TextView connectedToName;
    public final View queueLayout;
    public final TextView queueTimerView;
    public final TextView queueStatusText;
    public final View timerLayout;
    public final TextView timerText;
    public final TextView statusText;
    /**
     * banner and bannerLayout are both the hand-off banner (chat_handoff_banner), not the
     * connected banner that getChatBanner returns.
     */
    public final View banner;
    public final View bannerLayout;
    public final TextView bannerTitle;
    public final TextView bannerSubtitle;
    public final View messagesLayout;
    public final RecyclerView recyclerView;
    public final RecyclerView messageList;
    public final View emptyView;
    public final View progressBar;
    public final View loadingView;
    public final View startChatLayout;
    public final View helpLayout;
    public final View helpButton;
    public final View consentLayout;
    public final View consentAcceptButton;
    public final View closeLayout;
    public final View ratingView;
    public final View skipButton;
    public final View bottomContainer;
    public final View inputLayout;
    public final View inputContainer;
    public final View attachButton;
    /**
     * msgEditText and the six EditText fields after it hold one view: text set through any name
     * shows in all, and a TextWatcher added under two names is added twice to that one box, so it
     * runs twice per change.
     */
    public final EditText msgEditText;
    public final EditText messageInput;
    public final EditText messageEditText;
    public final EditText messageEdit;
    public final EditText inputView;
    public final EditText etsiqchat;
    public final EditText draftInput;
    /**
     * sendButton and sendButtonContainer are one view; a click listener set through either
     * replaces one set through the other.
     */
    public final View sendButton;
    public final View sendButtonContainer;
    public final ImageView sendIcon;
    public final ImageView sendButtonIcon;
    public final View recordingView;
    public final View recordingLayout;
    public final ImageView recordIcon;
    public final TextView timerView;

    /**
     * Takes the root of the inflated chat layout; findViewById returns null for an id the layout
     * lacks, so that field is null and its first use throws NullPointerException.
     */
    public ChatViewHolder(View view) {
        rootLayout = view.findViewById(R.id.chat_parent_layout);
        // Each alias copies the field after its lookup, so it equals that field even when the
        // field is null.
        chatView = rootLayout;
        containerView = rootLayout;
        contentView = view.findViewById(R.id.chat_content);
        backgroundView = view.findViewById(R.id.chat_background);
        connectedBannerLayout = view.findViewById(R.id.chat_connected_banner);
        connectedToName = view.findViewById(R.id.chat_connected_name);
        queueLayout = view.findViewById(R.id.chat_queue_layout);
        queueTimerView = view.findViewById(R.id.chat_queue_position);
        queueStatusText = view.findViewById(R.id.chat_queue_status);
        timerLayout = view.findViewById(R.id.chat_timer_layout);
        timerText = view.findViewById(R.id.chat_timer_text);
        statusText = view.findViewById(R.id.chat_status_text);
        banner = view.findViewById(R.id.chat_handoff_banner);
        bannerLayout = banner;
        bannerTitle = view.findViewById(R.id.chat_handoff_title);
        bannerSubtitle = view.findViewById(R.id.chat_handoff_subtitle);
        messagesLayout = view.findViewById(R.id.chat_messages_layout);
        recyclerView = view.findViewById(R.id.chat_messages);
        messageList = recyclerView;
        emptyView = view.findViewById(R.id.chat_empty);
        progressBar = view.findViewById(R.id.chat_progress);
        loadingView = progressBar;
        startChatLayout = view.findViewById(R.id.chat_start_layout);
        helpLayout = view.findViewById(R.id.chat_help_layout);
        helpButton = view.findViewById(R.id.chat_help_button);
        consentLayout = view.findViewById(R.id.chat_consent_layout);
        consentAcceptButton = view.findViewById(R.id.chat_consent_accept);
        closeLayout = view.findViewById(R.id.chat_closed_layout);
        ratingView = view.findViewById(R.id.chat_rating);
        skipButton = view.findViewById(R.id.chat_skip);
        bottomContainer = view.findViewById(R.id.chat_bottom);
        inputLayout = view.findViewById(R.id.chat_input_layout);
        inputContainer = inputLayout;
        attachButton = view.findViewById(R.id.chat_attach);
        msgEditText = view.findViewById(R.id.chat_message_input);
        messageInput = msgEditText;
        messageEditText = msgEditText;
        messageEdit = msgEditText;
        inputView = msgEditText;
        etsiqchat = msgEditText;
        draftInput = msgEditText;
        sendButton = view.findViewById(R.id.chat_send);
        sendButtonContainer = sendButton;
        sendIcon = view.findViewById(R.id.chat_send_icon);
        sendButtonIcon = sendIcon;
        recordingView = view.findViewById(R.id.chat_recording);
        recordingLayout = recordingView;
        recordIcon = view.findViewById(R.id.chat_record_icon);
        timerView = view.findViewById(R.id.chat_record_time);
    }

    public EditText getMsgEditText() {
        return msgEditText;
    }

    public EditText getMessageInput() {
        return messageInput;
    }

    public TextView getStatusTextView() {
        return statusText;
    }

    /**
     * Returns the connected-to-operator banner, a different view from the hand-off banner held in
     * banner.
     */
    public View getChatBanner() {
        return connectedBannerLayout;
    }

    /** Shows who the visitor is connected to on the connected banner. */
    public void setConnectedToName(String name) {
        // No null check: a null name leaves the banner's name empty, and this throws if the layout
        // has no chat_connected_name.
        connectedToName.setText(name);
    }
}
