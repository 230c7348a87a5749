/*
 * Shows a free-text form question inside a bubble-styled content area, and stores each edit of its
 * input field in the form service. bind sets the question text and bubble background, and resets
 * the message meta before activating it only for the last message while the chat status is 2, 5 or
 * 6. It also hides the action icon, hint and border. Typing replaces the stored form data with a
 * table holding just the current text and hides the helper text. Both happen only while the owner
 * has attached the watcher with bindWatcher.
 */
package app.chat.view;

import android.graphics.PorterDuff;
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

import app.chat2.FormService;
import listeners.ItemClickHandler;
import listeners.ItemListener;
import app.livechat.AttrIds;
import app.livechat.IdRes;
import app.chat.Message;
import app.prefs.AppPreferences;
import app.state.Chat;
import app.chat3.ColorUtils;

import java.util.Hashtable;

public class TextFieldViewHolder extends VisitorMessageViewHolder implements TextWatcher {
    private ConstraintLayout contentLayout;
    private ConstraintLayout rootLayout;
    private TextView footerText;
    private TextView labelText;
    private ImageView clearIcon;
    private TextView titleText;
    private ImageView iconView;
    private LinearLayout hintLayout;
    private EditText inputField;
    /**
     * Bound to the shared field-error-text id, so the view hidden on each edit is this one.
     * errorText comes from the text field's own error id.
     */
    private TextView valueText;
    private LinearLayout borderLayout;
    private TextView errorText;
    private RelativeLayout helperLayout;
    private ItemListener listener;
    private ItemClickHandler clickHandler;
    private FormService formStore;

    public TextFieldViewHolder(View itemView, boolean self, ItemListener listener,FormService formStore,  ItemClickHandler clickHandler) {
        super(itemView, self);
        this.listener = listener;
        this.formStore = formStore;
        this.clickHandler = clickHandler;

        contentLayout = itemView.findViewById(IdRes.textFieldContent);
        rootLayout = itemView.findViewById(IdRes.textFieldRoot);
        iconView = itemView.findViewById(IdRes.actionIcon);
        titleText = itemView.findViewById(IdRes.textFieldTitle);
        titleText.setTypeface(AppPreferences.getRegularTypeface());
        enableLinks(titleText);


        hintLayout = itemView.findViewById(IdRes.textFieldHint);
        inputField = itemView.findViewById(IdRes.textFieldInput);
        inputField.setBackground(ColorUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(inputField.getContext(), AttrIds.fieldBorderColor), AppPreferences.dpToPx(4), 0, 0));
        inputField.setTypeface(AppPreferences.getRegularTypeface());

        borderLayout = itemView.findViewById(IdRes.textFieldBorder);
        // Tints the border's existing background with the field border colour. The border layout
        // must have a background in its layout, or getBackground() returns null and this line
        // throws.
        borderLayout.getBackground().setColorFilter(ColorUtils.getAttrColor(borderLayout.getContext(), AttrIds.fieldBorderColor), PorterDuff.Mode.SRC_ATOP);
        errorText = itemView.findViewById(IdRes.textFieldError);
        // errorText gets the error colour and medium weight, separate from valueText below.
        errorText.setTextColor(ColorUtils.getAttrColor(borderLayout.getContext(), AttrIds.errorTextColor));
        errorText.setTypeface(AppPreferences.getMediumTypeface());

        helperLayout = itemView.findViewById(IdRes.textFieldHelper);
        clearIcon = itemView.findViewById(IdRes.textFieldClearIcon);
        // SRC_ATOP keeps the icon's shape and replaces its colour with the clear icon tint.
        clearIcon.setColorFilter(ColorUtils.getAttrColor(clearIcon.getContext(), AttrIds.clearIconTint), PorterDuff.Mode.SRC_ATOP);
        valueText = itemView.findViewById(IdRes.fieldErrorText);
        valueText.setTypeface(AppPreferences.getRegularTypeface());
        labelText = itemView.findViewById(IdRes.textFieldLabel);
        labelText.setTypeface(AppPreferences.getRegularTypeface());
        footerText = itemView.findViewById(IdRes.textFieldFooter);
        footerText.setTypeface(AppPreferences.getRegularTypeface());

    }

    @Override
    public void bind(Chat chat, Message message) {
        super.bind(chat, message);
        formStore.answerOnSend(inputField, message);
        contentLayout.setMaxWidth(getMaxTextWidth());

        applyBubbleBackground(contentLayout, AttrIds.bubbleBorderColor);
        FormService.setMessageText(titleText, message.getMessage(), self);

        if (null != message.getMeta())
            message.getMeta().reset();



        iconView.setVisibility(View.GONE);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickHandler.onMessageClick(message);

            }
        });

        // The reset above has already run, so a meta is active after this bind only for the last
        // message, when the chat status is 2, 5 or 6 and a meta exists.
        if (message.isLastMessage() && (chat.getStatus() ==2 || chat.getStatus() ==6 || chat.getStatus() ==5) && null != message.getMeta())
            message.getMeta().activate();


        hintLayout.setVisibility(View.GONE);
        borderLayout.setVisibility(View.GONE);
        contentLayout.setMaxWidth(getMaxTextWidth());
        // The title is 28dp narrower than the content cap; with a 300px cap on a 1x screen it gets
        // 272px.
        titleText.setMaxWidth(getMaxTextWidth()-AppPreferences.dpToPx(28));
        bindTextVisibility(message, true, contentLayout, labelText, footerText, true);

    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Each change replaces the form data with a new table holding only the current text, so no
     * other key is passed along. Typing "ok" passes {value=ok}.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Hashtable<String, String> data = new Hashtable<>();
        data.put("value", s.toString());
        formStore.setFormData(data);

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Hides valueText, the shared field-error view, on any edit.
        valueText.setVisibility(View.GONE);

    }

    public void unbindWatcher() {

        inputField.removeTextChangedListener(this);
    }

    /**
     * Edits reach the form service only while this watcher is attached. bind does not attach it,
     * so the owner must call this and later unbindWatcher.
     */
    public void bindWatcher() {
        inputField.addTextChangedListener(this);

    }
}
