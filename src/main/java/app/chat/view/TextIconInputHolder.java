/*
 * Shows a chat message that asks for a typed answer, with a label, an input field with an icon,
 * and left and right texts. The constructor sets the container width to the maximum text width and
 * styles each view. bind links the input to the form service, renders the label, wires the action
 * button and calls show on the message meta only in some chat states. As a TextWatcher, it submits
 * the full input text on every change, but only while registerWatcher has attached it to the
 * input.
 */
package app.chat.view;

import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.chat.Message;
import app.chat2.FormService;
import app.livechat.AttrIds;
import app.livechat.IdRes;
import app.state.Chat;
import app.chat3.ColorUtils;
import app.prefs.AppPreferences;
import listeners.ItemClickHandler;
import listeners.ItemListener;

import java.util.Hashtable;

public class TextIconInputHolder extends VisitorMessageViewHolder implements TextWatcher {

    private ConstraintLayout container;
    private ImageView actionButton;
    private TextView label;
    private EditText input;
    private LinearLayout hintLayout;
    private RelativeLayout inputLayout;
    private TextView leftText;
    private TextView rightText;
    private TextView hintText;
    private ImageView icon;
    private ItemListener inputListener;
    /**
     * Called with no null check when the action button is clicked, so it must be non-null by then.
     */
    private ItemClickHandler listener;
    /**
     * Used by both bind and onTextChanged without a null check.
     */
    private FormService formSubmitter;

    public TextIconInputHolder(View itemView, boolean isSelf, ItemListener listener, FormService formSubmitter, ItemClickHandler onClick) {
        super(itemView, isSelf);
        this.inputListener = listener;
        this.formSubmitter = formSubmitter;
        this.listener = onClick;

        container = itemView.findViewById(IdRes.iconInputContainer);
        // The cast requires the container's parent to be a ConstraintLayout; the width is set once
        // here, not on each bind.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)container.getLayoutParams();
        params.width = getMaxTextWidth();
        container.setLayoutParams(params);
        actionButton = itemView.findViewById(IdRes.messageImage);
        label = itemView.findViewById(IdRes.iconInputLabel);
        label.setTypeface(AppPreferences.getTypeface());
        enableLinks(label);
        input = itemView.findViewById(IdRes.iconInput);
        // Rounded rectangle in the surface color with a 4dp corner radius.
        input.setBackground(ColorUtils.createRoundedBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(input.getContext(), AttrIds.surfaceColor),
                AppPreferences.dpToPx(4), 0, 0));
        input.setTypeface(AppPreferences.getTypeface());
        hintLayout = itemView.findViewById(IdRes.iconInputHintLayout);
        inputLayout = itemView.findViewById(IdRes.inputLayout);
        icon = itemView.findViewById(IdRes.inputIcon);
        icon.setColorFilter(ColorUtils.getColor(icon.getContext(), AttrIds.iconTint));
        hintText = itemView.findViewById(IdRes.hintText);
        hintText.setTypeface(AppPreferences.getTypeface());
        leftText = itemView.findViewById(IdRes.iconInputLeftText);
        leftText.setTypeface(AppPreferences.getTypeface());
        rightText = itemView.findViewById(IdRes.iconInputRightText);
        rightText.setTypeface(AppPreferences.getTypeface());
    }

    @Override
    public void bind(Chat chat, final Message message) {
        super.bind(chat, message);
        // Runs first in bind, linking this input view to the message being bound.
        formSubmitter.answerOnSend(input, message);


        FormService.renderText(label, message.getMessage(), self);


        applyBubbleBackground(container, AttrIds.bubbleBackground);

        if (message.getMeta() != null) {
            message.getMeta().reset();
        }
        actionButton.setVisibility(View.GONE);

        // Replaced on every bind, so a click reports the message most recently bound.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClicked(message);
            }
        });

        // Meta was reset above, so it is shown again only for the last message while the chat
        // state is 2, 5 or 6; for example, a last message in state 5 is reset and then shown,
        // while in state 3 it stays reset.
        if (message.isLastMessage() && (chat.getState() == 2 || chat.getState() == 6
                || chat.getState() == 5)) {
            if (message.getMeta() != null) {
                message.getMeta().show();
            }
        }

        hintLayout.setVisibility(View.GONE);

        bindTextVisibility(message, true, container, leftText, rightText, true);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Hashtable<String, String> formData = new Hashtable<>();
        formData.put("value", s.toString());
        formSubmitter.submit(formData);
    }

    /**
     * Left empty, but TextWatcher requires it.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        hintText.setVisibility(View.GONE);
    }

    public void unregisterWatcher() {
        input.removeTextChangedListener(this);
    }

    public void registerWatcher() {
        // TextView keeps duplicate watchers, so a second call without an unregister in between
        // makes each change submit twice.
        input.addTextChangedListener(this);
    }
}
