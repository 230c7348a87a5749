/*
 * Shows a form question whose answer is typed into a single text field, and stores each edit in
 * the form service. bind sets the question text, timestamp and width, and hides the action icon
 * and hint. It resets the message meta, then activates it only when the message is last and the
 * chat status is 2, 5 or 6. Typing reaches the form service only while the watcher is attached.
 * The owner calls bindWatcher and unbindWatcher, which bind does not do itself.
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

public class NameFieldViewHolder extends VisitorMessageViewHolder implements TextWatcher {
    private ConstraintLayout rootLayout;
    private TextView footerText;
    private TextView labelText;
    private ImageView actionIcon;
    private TextView titleText;
    private LinearLayout hintLayout;
    private EditText inputField;
    private TextView errorText;
    private RelativeLayout helperLayout;
    private ItemListener listener;
    private FormService formStore;
    private ItemClickHandler clickHandler;

    public NameFieldViewHolder(View itemView, boolean self, ItemListener listener,FormService formStore,  ItemClickHandler clickHandler) {
        super(itemView, self);
        this.listener = listener;
        this.formStore = formStore;
        this.clickHandler = clickHandler;

        rootLayout = itemView.findViewById(IdRes.nameFieldRoot);
        // The root's layout width is fixed to the maximum text width once here; bind later also
        // caps its max width with the same value.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) rootLayout.getLayoutParams();
        lp.width = getMaxTextWidth();
        rootLayout.setLayoutParams(lp);
        actionIcon = itemView.findViewById(IdRes.actionIcon);
        titleText = itemView.findViewById(IdRes.nameFieldTitle);
        titleText.setTypeface(AppPreferences.getRegularTypeface());
        enableLinks(titleText);

        inputField = itemView.findViewById(IdRes.nameFieldInput);
        inputField.setBackground(ColorUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(inputField.getContext(), AttrIds.fieldBorderColor), AppPreferences.dpToPx(4), 0, 0));
        inputField.setTypeface(AppPreferences.getRegularTypeface());

        hintLayout = itemView.findViewById(IdRes.nameFieldHint);

        helperLayout = itemView.findViewById(IdRes.fieldHelper);
        errorText = itemView.findViewById(IdRes.fieldErrorText);
        errorText.setTypeface(AppPreferences.getRegularTypeface());

        labelText = itemView.findViewById(IdRes.nameFieldLabel);
        labelText.setTypeface(AppPreferences.getRegularTypeface());

        footerText = itemView.findViewById(IdRes.nameFieldFooter);
        footerText.setTypeface(AppPreferences.getRegularTypeface());


    }

    @Override
    public void bind(Chat chat, Message message) {
        super.bind(chat, message);
        formStore.answerOnSend(inputField, message);

        rootLayout.setMaxWidth(getMaxTextWidth());
        FormService.setMessageText(titleText, message.getMessage(), self);

        // reset runs before the activate check below, so on each bind a meta gets activate only
        // when that check passes. A null meta skips both.
        if (null != message.getMeta())
            message.getMeta().reset();


        // Hidden on every bind. The click listener below is still replaced each time, so it refers
        // to the current message rather than one bound earlier.
        actionIcon.setVisibility(View.GONE);
        actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickHandler.onMessageClick(message);

            }
        });

        if (message.isLastMessage() && (chat.getStatus() ==2 || chat.getStatus()==6 || chat.getStatus()==5) && null != message.getMeta())
            message.getMeta().activate();

        hintLayout.setVisibility(View.GONE);
        footerText.setText(message.getTimeLabel());
        bindTextVisibility(message, true, rootLayout, labelText, footerText, true);



    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Builds a new table on each change holding only the current text, so the form data passed on
     * never carries other keys. Typing "Al" passes {value=Al}.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Hashtable<String, String> data = new Hashtable<>();
        data.put("value", s.toString());
        formStore.setFormData(data);
    }

    /**
     * Any edit hides the error text, whatever the new content is.
     */
    @Override
    public void afterTextChanged(Editable s) {

        errorText.setVisibility(View.GONE);


    }

    /**
     * Detaches this holder so later edits no longer reach the form service.
     */
    public void unbindWatcher() {

        inputField.removeTextChangedListener(this);
    }

    public void bindWatcher() {
        inputField.addTextChangedListener(this);

    }
}
