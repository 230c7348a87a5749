/*
 * Shows a phone-number form question: a country code label with a tinted flag, and an input field
 * whose text is stored in the form service together with that code. bind sets the question text,
 * resets the message meta, then activates it for the last message in chat status 2, 5 or 6, and
 * hides the action icon and border. Edits reach the form service only between bindWatcher and
 * unbindWatcher calls made by the owner.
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

public class PhoneFieldViewHolder extends VisitorMessageViewHolder implements TextWatcher {
    private ConstraintLayout rootLayout;
    private TextView footerText;
    private TextView labelText;
    private ImageView actionIcon;
    private TextView titleText;
    private LinearLayout hintLayout;
    private ImageView flagIcon;
    private TextView countryCodeText;
    private EditText inputField;
    private TextView errorText;
    private LinearLayout borderLayout;
    private RelativeLayout helperLayout;
    private ItemListener listener;
    private FormService formStore;
    private ItemClickHandler clickHandler;

    public PhoneFieldViewHolder(View itemView, boolean self, ItemListener listener, FormService formStore, ItemClickHandler clickHandler) {
        super(itemView, self);
        this.listener = listener;
        this.formStore = formStore;
        this.clickHandler = clickHandler;

        rootLayout = itemView.findViewById(IdRes.phoneFieldRoot);
        // The root's layout width is fixed once to the maximum text width; bind also caps its max
        // width with the same value.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) rootLayout.getLayoutParams();
        lp.width = getMaxTextWidth();
        rootLayout.setLayoutParams(lp);


        actionIcon = itemView.findViewById(IdRes.actionIcon);
        titleText = itemView.findViewById(IdRes.phoneFieldTitle);
        titleText.setTypeface(AppPreferences.getRegularTypeface());
        enableLinks(titleText);
        hintLayout = itemView.findViewById(IdRes.phoneFieldHint);
        countryCodeText = itemView.findViewById(IdRes.phoneCountryCode);
        countryCodeText.setTypeface(AppPreferences.getRegularTypeface());
        flagIcon = itemView.findViewById(IdRes.phoneFlagIcon);
        inputField = itemView.findViewById(IdRes.phoneFieldInput);
        inputField.setBackground(ColorUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(inputField.getContext(), AttrIds.fieldBorderColor), AppPreferences.dpToPx(4), 0, 0));
        inputField.setTypeface(AppPreferences.getRegularTypeface());
        borderLayout = itemView.findViewById(IdRes.phoneFieldBorder);

        helperLayout = itemView.findViewById(IdRes.fieldHelper);

        errorText = itemView.findViewById(IdRes.fieldErrorText);
        errorText.setTypeface(AppPreferences.getRegularTypeface());

        labelText = itemView.findViewById(IdRes.phoneFieldLabel);
        labelText.setTypeface(AppPreferences.getRegularTypeface());

        footerText = itemView.findViewById(IdRes.phoneFieldFooter);
        footerText.setTypeface(AppPreferences.getRegularTypeface());

    }

    @Override
    public void bind(Chat chat, Message message) {
        super.bind(chat, message);
        formStore.answerOnSend(inputField, message);
        rootLayout.setMaxWidth(getMaxTextWidth());
        FormService.setMessageText(titleText, message.getMessage(), self);


        // The tint is reapplied on each bind from the theme attribute of the flag's context.
        flagIcon.setColorFilter(ColorUtils.getAttrColor(flagIcon.getContext(), AttrIds.flagIconTint));


        // reset runs before the activate check below, so a meta ends this bind activated only when
        // that check passes.
        if (null != message.getMeta() )
            message.getMeta().reset();


        actionIcon.setVisibility(View.GONE);
        actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickHandler.onMessageClick(message);

            }
        });

        if (message.isLastMessage() && (chat.getStatus() ==2 || chat.getStatus()==6 || chat.getStatus()==5) && null != message.getMeta())
            message.getMeta().activate();

        // Hidden on every bind, and nothing in this holder shows it again.
        borderLayout.setVisibility(View.GONE);

        bindTextVisibility(message, true, rootLayout, labelText, footerText, true);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Unlike the name and text fields, this merges into the table returned by getFormData and
     * starts a new one only when that is null. Keys other than value and ccode therefore stay in
     * the table passed back. With code text +1 and input 555, the table gets value=555 and
     * ccode=+1.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        Hashtable<String, String> data = formStore.getFormData();
        if(null == data)
            data = new Hashtable<>();

        data.put("value", s.toString());
        // The code is read from its label at each keystroke. The watcher listens only to
        // inputField, so a change to the code label alone writes nothing until the number is next
        // edited.
        data.put("ccode", countryCodeText.getText().toString());

        formStore.setFormData(data);

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides the error text.
        errorText.setVisibility(View.GONE);
    }

    public void unbindWatcher() {

        inputField.removeTextChangedListener(this);
    }

    /**
     * Pair this with unbindWatcher: the field keeps each added watcher, and adding this one twice
     * would write each edit twice.
     */
    public void bindWatcher() {
        inputField.addTextChangedListener(this);

    }
}
