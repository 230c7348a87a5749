/*
 * Shows a chat message that asks for a typed answer, with a label, an input field and left and
 * right texts. It has the same flow as TextIconInputHolder, minus the icon. Here bind caps the
 * container width, instead of the constructor setting it. Text changes reach the form service only
 * while registerWatcher has attached this holder to the input.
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

public class TextInputHolder extends VisitorMessageViewHolder implements TextWatcher {

    private ConstraintLayout container;
    private ImageView actionButton;
    private TextView label;
    private EditText input;
    private LinearLayout hintLayout;
    private RelativeLayout inputLayout;
    private TextView leftText;
    private TextView rightText;
    private ItemListener inputListener;
    private TextView hintText;
    /**
     * Called with no null check when the action button is clicked.
     */
    private ItemClickHandler listener;
    private FormService formSubmitter;

    public TextInputHolder(View itemView, boolean isSelf, ItemListener listener, FormService formSubmitter, ItemClickHandler onClick) {
        super(itemView, isSelf);
        this.inputListener = listener;
        this.formSubmitter = formSubmitter;
        this.listener = onClick;

        container = itemView.findViewById(IdRes.textInputContainer);
        actionButton = itemView.findViewById(IdRes.messageImage);
        label = itemView.findViewById(IdRes.textInputLabel);
        label.setTypeface(AppPreferences.getTypeface());
        enableLinks(label);
        input = itemView.findViewById(IdRes.textInput);
        // Rounded rectangle in the surface color with a 4dp corner radius.
        input.setBackground(ColorUtils.createRoundedBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(input.getContext(), AttrIds.surfaceColor),
                AppPreferences.dpToPx(4), 0, 0));
        input.setTypeface(AppPreferences.getTypeface());
        hintLayout = itemView.findViewById(IdRes.textInputHintLayout);
        inputLayout = itemView.findViewById(IdRes.inputLayout);
        hintText = itemView.findViewById(IdRes.hintText);
        hintText.setTypeface(AppPreferences.getTypeface());
        leftText = itemView.findViewById(IdRes.textInputLeftText);
        leftText.setTypeface(AppPreferences.getTypeface());
        rightText = itemView.findViewById(IdRes.textInputRightText);
        rightText.setTypeface(AppPreferences.getTypeface());



    }

    @Override
    public void bind(Chat chat, final Message message) {
        super.bind(chat, message);
        // Runs first in bind, linking this input view to the message being bound.
        formSubmitter.answerOnSend(input, message);


        // The cap is applied on each bind, using the maximum text width at that moment.
        container.setMaxWidth(getMaxTextWidth());
        applyBubbleBackground(container, AttrIds.bubbleBackground);

        FormService.renderText(label, message.getMessage(), self);

        if (message.getMeta() != null) {
            message.getMeta().reset();
        }
        actionButton.setVisibility(View.GONE);

        // Replaced on every bind and captures this message, so clicks report the latest bound
        // message.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClicked(message);
            }
        });

        // Meta was reset above, so it is shown again only for the last message while the chat
        // state is 2, 5 or 6; a last message in state 6 is shown, while one in state 1 stays
        // reset.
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

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        hintText.setVisibility(View.GONE);
    }

    public void unregisterWatcher() {
        // Detaches this watcher so that changes made to the input, such as on a rebind, are not
        // submitted.
        input.removeTextChangedListener(this);
    }

    public void registerWatcher() {
        input.addTextChangedListener(this);
    }
}
