/*
 * Renders a chat message that carries a single-value or range slider widget and sends the chosen
 * values back through the item listener when the user confirms. The constructor looks up and
 * styles every view once. bind shows the slider only on the last message while the chat status is
 * 2, 5 or 6. It then fills the seek bar from the message meta's slider data and wires the confirm
 * button. setValueText copies the current selection into valueText when binding and again on each
 * range change, and the card width and time-label view depend on whether the slider is offered.
 */
package app.chat.view;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.zoho.livechat.android.ui.customviews.slider.RangeSeekBar;

import app.livechat.AttrIds;
import app.livechat.DrawableRes;
import app.livechat.IdRes;
import app.livechat.StringIds;

import app.chat.Message;
import app.chat2.FormService;
import app.chat3.ChatSession;
import app.chat3.ColorUtils;
import app.state.Chat;

import app.prefs.AppPreferences;
import json.JsonUtils;

import java.util.ArrayList;

import listeners.ItemClickHandler;
import listeners.ItemListener;

public class WidgetSliderViewHolder extends VisitorMessageViewHolder {
    private ItemListener widgetListener;
    private ItemClickHandler clickListener;
    /**
     * Decides the slider mode: WidgetSlider selects a single thumb, and every other type is
     * handled as a range.
     */
    private Message.MessageType widgetType;
    private ConstraintLayout container;
    private ImageView actionIcon;
    private TextView titleText;
    private LinearLayout sliderContainer;
    private ConstraintLayout contentLayout;
    private LinearLayout confirmButton;
    private TextView labelText;
    private RangeSeekBar seekBar;
    private RelativeLayout seekBarRow;
    private TextView valueText;
    private TextView minValueText;
    private TextView maxValueText;
    /**
     * The row with multiValueText shows the time label under an offered slider; singleValueText
     * shows it in the other cases.
     */
    private LinearLayout singleValueRow;
    private TextView multiValueText;
    private TextView singleValueText;

    /**
     * The same listener goes to setActionListener and into widgetListener, and the confirm button
     * reports its response through widgetListener.
     */
    public WidgetSliderViewHolder(View view, boolean isSelf,
                                  final ItemListener actionListener, Message.MessageType widgetType,
                                  final ItemClickHandler cardClickListener) {
        super(view, isSelf);
        setActionListener(actionListener);
        this.widgetListener = actionListener;
        this.widgetType = widgetType;
        this.clickListener = cardClickListener;
        container = view.findViewById(IdRes.card_container);
        // Clears any click listener on the card, so taps on the bubble itself trigger nothing from
        // this holder.
        container.setOnClickListener(null);
        actionIcon = view.findViewById(IdRes.action_icon);
        titleText = view.findViewById(IdRes.title_text);
        titleText.setTypeface(AppPreferences.getPrimaryFont());
        enableLinks(titleText);
        sliderContainer = view.findViewById(IdRes.slider_container);
        contentLayout = view.findViewById(IdRes.content_layout);
        confirmButton = view.findViewById(IdRes.confirm_button);
        labelText = view.findViewById(IdRes.confirm_button_text);
        // SRC_ATOP recolours the button's background drawable with the themed button colour while
        // keeping its shape.
        confirmButton.getBackground().setColorFilter(ColorUtils.resolveColor(confirmButton.getContext(), AttrIds.button_background), PorterDuff.Mode.SRC_ATOP);
        labelText.setTypeface(AppPreferences.getSecondaryFont());
        labelText.setText(StringIds.confirm_label);
        labelText.setTextColor(ColorUtils.getButtonTextColor(labelText.getContext()));
        seekBar = view.findViewById(IdRes.range_seek_bar);
        seekBarRow = view.findViewById(IdRes.seek_bar_row);
        // The seek bar row gets its own rounded, theme-coloured background built by
        // createBackground.
        ViewCompat.setBackground(seekBarRow, createBackground());
        valueText = view.findViewById(IdRes.value_text);
        valueText.setTypeface(AppPreferences.getPrimaryFont());
        minValueText = view.findViewById(IdRes.min_value_text);
        minValueText.setTypeface(AppPreferences.getPrimaryFont());
        maxValueText = view.findViewById(IdRes.max_value_text);
        maxValueText.setTypeface(AppPreferences.getPrimaryFont());
        singleValueRow = view.findViewById(IdRes.time_row);
        multiValueText = view.findViewById(IdRes.time_row_text);
        multiValueText.setTypeface(AppPreferences.getPrimaryFont());
        singleValueText = view.findViewById(IdRes.time_text);
        singleValueText.setTypeface(AppPreferences.getPrimaryFont());
    }

    /**
     * Single mode shows only the first value, so the list must not be empty there; range mode
     * joins every value, so ["3", "7"] becomes "3 - 7".
     */
    private void setValueText(ArrayList<String> values) {
        CharSequence value;
        if (widgetType == Message.MessageType.WidgetSlider) {
            value = values.get(0);
        } else {
            value = TextUtils.join(" - ", values);
        }
        valueText.setText(value);
    }

    /**
     * Builds a new drawable on each call, with a 4dp corner radius converted to pixels and the
     * colour resolved from the theme attribute.
     */
    private GradientDrawable createBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(AppPreferences.dpToPx(4.0f));
        drawable.setColor(
                ColorUtils.resolveColor(itemView.getContext(), AttrIds.seek_bar_row_background));

        return drawable;
    }

    @Override
    public void bind(Chat chat, Message message) {
        super.bind(chat, message);

        applyBubbleBackground(container, AttrIds.bubble_background);

        contentLayout.setMaxWidth(getMaxTextWidth());

        FormService.applyMessageText(titleText, message.getMessage(), self);

        if (message.getMeta() != null) {
            message.getMeta().getCardData();
        }

        // The icon is hidden here, and its listener forwards the whole message to
        // clickListener.onMessageClick.
        actionIcon.setVisibility(View.GONE);
        actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onMessageClick(message);
            }
        });

        // true while the slider input is not offered for this message
        boolean dismissed = true;

        // The slider is only shown on the last message while the chat is in one of these states
        if (message.isLastMessage() && (chat.getStatus() == 2 ||
                chat.getStatus() == 6 ||
                chat.getStatus() == 5)) {
            sliderContainer.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            dismissed = false;

            // All seek bar colours come from one themed colour. The alpha-14 shade fills the
            // inactive part of the track, and the alpha-54 shades colour the dots in dark and
            // light form.
            int backgroundColor = ColorUtils.resolveColor(itemView.getContext(), AttrIds.seek_bar_color);
            int inActivePointBG = ColorUtils.applyAlpha(backgroundColor, 14);

            int tintColor = ColorUtils.applyAlpha(backgroundColor, 54);
            int lightTintColor = ColorUtils.applyAlpha(Color.WHITE, 54);

            message.getMeta().getSliderData();

            // The slider data is copied into a new list that supplies both the tick labels and the
            // min and max texts, so it needs at least one entry for get(0) below.
            ArrayList<String> ticks = new ArrayList<>(message.getMeta().getSliderData());

            // Mode 1 gives a single thumb. Mode 2 gives two thumbs, with a range interval of 1
            // between them.
            if (widgetType == Message.MessageType.WidgetSlider) {
                seekBar.setSeekBarMode(1);
                seekBar.setTickMarkTextArray(ticks.toArray(new String[ticks.size()]));
            } else {
                seekBar.setSeekBarMode(2);
                seekBar.setTickMarkTextArray(ticks.toArray(new String[ticks.size()]));
                seekBar.setRangeInterval(1f);
            }

            seekBar.setIndicatorShowMode(1);
            seekBar.setIndicatorBackgroundColor(backgroundColor);

            seekBar.setProgressColors(inActivePointBG, backgroundColor);

            seekBar.setDotColor(tintColor);
            seekBar.setDotColorLight(lightTintColor);
            seekBar.setProgressHeight(AppPreferences.dpToPx(4.0f));
            seekBar.setThumbDrawable(ChatSession.getTintedDrawable(seekBar.getContext(), DrawableRes.seek_bar_thumb, backgroundColor));


            // On confirm, ["4"] in single mode sends "4" as both content and meta. ["2", "5"] in
            // range mode sends content "2 - 5", the type WidgetRangeSlider and the values as JSON.
            // Nothing is sent when there are no values or no listener.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<String> values = seekBar.getValues();
                    if (values.size() > 0) {
                        if (widgetListener != null) {
                            String content = "";
                            Message.MessageType type = widgetType;
                            String meta = null;

                            if (widgetType == Message.MessageType.WidgetSlider) {
                                content = values.get(0);
                                meta = content;
                            } else {
                                content = TextUtils.join(" - ", values);
                                type = Message.MessageType.WidgetRangeSlider;
                                meta = JsonUtils.toJson(values);
                            }

                            widgetListener.onWidgetResponse(content, type, meta, null);
                        }
                    }
                }
            });

            // The first and last ticks label the ends of the track, so one tick shows the same
            // text at both ends.
            minValueText.setText(ticks.get(0).toString());

            maxValueText.setText(ticks.get(ticks.size() - 1).toString());

            // Sets the value text once before the listener is attached, so the current selection
            // shows before the user moves a thumb. After that the listener keeps it updated.
            setValueText(seekBar.getValues());
            seekBar.setOnRangeChangeListener(new RangeSeekBar.OnRangeChangeListener() {
                @Override
                public void onRangeChanged(ArrayList<String> values) {
                    setValueText(values);
                }
            });
        } else {
            // Both views are hidden again because a recycled holder may have shown them for an
            // earlier message.
            confirmButton.setVisibility(View.GONE);
            sliderContainer.setVisibility(View.GONE);
        }

        String timeLabel = message.getTimeLabel();

        // The card's layout params are edited in place and then set back at the end, so the new
        // width and height take effect.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) container.getLayoutParams();

        if (dismissed) {
            // Without the slider the card wraps its content, and the title is held 28dp under the
            // text width limit.
            params.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            singleValueText.setVisibility(View.VISIBLE);
            singleValueText.setText(timeLabel);
            singleValueRow.setVisibility(View.GONE);

            titleText.setMaxWidth(getMaxTextWidth() - AppPreferences.dpToPx(28.0f));
        } else {
            // With the slider the card takes the full bubble width so the track has room, and the
            // title limit follows that width.
            params.width = getMaxBubbleWidth();

            titleText.setMaxWidth(getMaxBubbleWidth() - AppPreferences.dpToPx(28.0f));

            if (message.isLastMessage()) {
                singleValueRow.setVisibility(View.VISIBLE);
                singleValueText.setVisibility(View.GONE);
                multiValueText.setText(timeLabel);
            } else {
                singleValueRow.setVisibility(View.GONE);
                singleValueText.setVisibility(View.VISIBLE);
                singleValueText.setText(timeLabel);
            }
        }
        // Height always wraps content, whichever width was chosen above.
        params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(params);
    }
}
