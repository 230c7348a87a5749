/*
 * Binds a form message: rendered title text, a footer and a button that opens the form. bind shows
 * the button only when the message is the last one and the chat status is 2, 5 or 6, and in that
 * case also calls show on the meta. Tapping the button serializes the meta to JSON, passes it
 * under the key data to a FormDialogFragment added over the activity content with a back-stack
 * entry, and forwards a submitted form to the ItemListener.
 */
package app.chat.view;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import app.context.AppContextProvider;
import dialog.FormDialogFragment;
import listeners.ItemClickHandler;
import listeners.ItemListener;
import app.chat.Message;
import app.chat.Message.MessageType;
import app.livechat.AttrIds;
import app.livechat.IdRes;
import app.state.Chat;
import app.chat2.FormService;
import app.prefs.AppPreferences;
import app.chat3.ColorUtils;

public class FormViewHolder extends VisitorMessageViewHolder implements View.OnClickListener {

    private ConstraintLayout container;

    private ImageView attachmentIcon;
    private TextView titleText;

    private LinearLayout attachmentButton;
    private TextView footerText;
    private TextView subtitleText;
    private ImageView statusIcon;

    private Message message;

    private ItemClickHandler clickHandler;
    private ItemListener formListener;

    public FormViewHolder(View itemView, boolean self, ItemListener formListener, ItemClickHandler clickHandler) {
        super(itemView, self);
        // The same listener goes to the base class as its action listener and is kept here for
        // form submissions.
        super.setActionListener(formListener);
        this.formListener = formListener;
        this.clickHandler = clickHandler;
        container = itemView.findViewById(IdRes.formContainer);

        // The cast assumes the container sits in a ConstraintLayout; its width is fixed to the
        // maximum bubble width.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        layoutParams.width = getMaxBubbleWidth();
        container.setLayoutParams(layoutParams);

        attachmentIcon = itemView.findViewById(IdRes.iconView);

        titleText = itemView.findViewById(IdRes.formTitle);
        titleText.setTypeface(AppPreferences.getTypeface());
        enableLinks(titleText);

        attachmentButton = itemView.findViewById(IdRes.attachmentButton);
        attachmentButton.setOnClickListener(this);
        attachmentButton.getBackground().setColorFilter(ColorUtils.resolveColor(attachmentButton.getContext(), AttrIds.innerBackgroundColor), PorterDuff.Mode.SRC_ATOP);

        subtitleText = itemView.findViewById(IdRes.subtitleText);
        subtitleText.setTypeface(AppPreferences.getBoldTypeface());

        statusIcon = itemView.findViewById(IdRes.statusIcon);
        statusIcon.setColorFilter(ColorUtils.getDefaultTint(itemView.getContext()));

        footerText = itemView.findViewById(IdRes.formFooterText);
        footerText.setTypeface(AppPreferences.getTypeface());
    }

    @Override
    public void bind(Chat chat, Message message) {
        super.bind(chat, message);
        this.message = message;

        FormService.render(titleText, message.getMessage(), self);
        if (message.getMeta() != null) {
            message.getMeta().refresh();
        }

        // The icon stays hidden, but its listener is replaced on each bind so it refers to the
        // current message.
        attachmentIcon.setVisibility(View.GONE);

        attachmentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickHandler.onItemClick(message);
            }
        });

        // Only the last message in a chat whose status is 2, 5 or 6 offers the form; earlier form
        // messages show no button.
        if (message.isLastMessage() && (chat.getChatStatus() == 2 || chat.getChatStatus() == 6 || chat.getChatStatus() == 5)) {
            attachmentButton.setVisibility(View.VISIBLE);
            if (message.getMeta() != null) {
                message.getMeta().show();
            }
            // Both paths end with the same visibility call; the early return only skips hiding the
            // button.
            bindTextVisibility(message, true, container, footerText, null, true);
            return;
        }
        attachmentButton.setVisibility(View.GONE);

        bindTextVisibility(message, true, container, footerText, null, true);
    }

    @Override
    public void onClick(View view) {
        // Only clicks on the attachment button are handled, and a message without meta opens
        // nothing.
        if (view.getId() == attachmentButton.getId()) {
            if (message.getMeta() != null) {
                // The cast requires the button's context to be an AppCompatActivity, or it throws
                // ClassCastException.
                FragmentManager fragmentManager = ((AppCompatActivity) attachmentButton.getContext()).getSupportFragmentManager();
                FormDialogFragment dialog = new FormDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("data", AppContextProvider.getInstance().toJson(message.getMeta()));
                dialog.setArguments(bundle);
                // The fragment is added into android.R.id.content with a back-stack entry, so back
                // pops it like any fragment transaction.
                fragmentManager.beginTransaction().add(android.R.id.content, dialog).addToBackStack(FormDialogFragment.class.getName()).commit();

                // The submit listener is attached after commit, which FragmentTransaction runs
                // asynchronously.
                dialog.setOnSubmitListener(this::onFormSubmitted);
            }
        }
    }

    /**
     * A submission is dropped when no listener was given or the id is null; otherwise all four
     * values pass through unchanged.
     */
    private void onFormSubmitted(String cid, MessageType msgType, String data, String attachmentId) {
        if (formListener != null && cid != null) {
            formListener.submit(cid, msgType, data, attachmentId);
        }
    }
}
