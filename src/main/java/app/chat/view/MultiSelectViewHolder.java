/*
 * Shows a visitor message whose options appear as tags the user can toggle and then send together.
 * bind resets everything first. It clears both selection lists, hides the badge, dismiss button,
 * tags and selector, and builds tags only for the last message when it has meta and the chat
 * status is 2, 5 or 6. Each tag tap toggles its text in selectedTexts and updates the count, the
 * badge and the selector. A tap on the selector is handled in onClick, which joins the chosen
 * texts with ", " and passes them to the ItemListener with a JSON payload.
 */
package app.chat.view;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.ui.customviews.FlowLayout;

import app.chat.Message;
import app.chat2.FormService;
import app.chat3.ColorUtils;
import app.livechat.AttrIds;
import app.livechat.IdRes;
import app.state.Chat;

import app.prefs.AppPreferences;

import json.JsonUtils;

import listeners.ItemClickHandler;
import listeners.ItemListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MultiSelectViewHolder extends VisitorMessageViewHolder implements View.OnClickListener {
    private ConstraintLayout container;
    private ImageView dismissButton;
    private TextView titleText;
    private FlowLayout tagLayout;
    private final RelativeLayout footerLayout;
    private final RelativeLayout badgeLayout;
    private TextView detailText, bottomText;
    private ImageView iconView;
    private TextView countText;
    private LinearLayout selectorLayout;
    /**
     * Holds option texts in the order they were tapped. The list is emptied at each bind so a
     * recycled row starts with no selection.
     */
    private ArrayList<String> selectedTexts = new ArrayList<>();
    /**
     * Maps whose "text" entries are joined in onClick when multiSelect is true. The list is
     * cleared at each bind.
     */
    private ArrayList<Hashtable<String, String>> selectedItems = new ArrayList<>();
    private boolean multiSelect = false;
    private ItemListener listener;
    private Message.MessageType multiSelectCallback;
    private ItemClickHandler selectionCallback;

    public MultiSelectViewHolder(
            View itemView,
            boolean self,
            ItemListener callback,
            Message.MessageType payloadType,
            ItemClickHandler selectionCallback
    ) {
        super(itemView, self);
        // The same callback is given to the base class as its action listener and also stored here
        // for sending the selection.
        super.setActionListener(callback);
        listener = callback;
        this.multiSelectCallback = payloadType;
        this.selectionCallback = selectionCallback;
        container = itemView.findViewById(IdRes.multi_select_container);
        ViewGroup.MarginLayoutParams lp = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        lp.width = getMaxTextWidth();
        container.setLayoutParams(lp);
        container.setOnClickListener(null);

        dismissButton = itemView.findViewById(IdRes.multi_select_dismiss);
        titleText = itemView.findViewById(IdRes.multi_select_title);
        titleText.setTypeface(AppPreferences.getRegularTypeface());
        enableLinks(titleText);
        tagLayout = itemView.findViewById(IdRes.multi_select_tags);
        badgeLayout = itemView.findViewById(IdRes.multi_select_badge_layout);
        footerLayout = itemView.findViewById(IdRes.multi_select_footer_layout);
        iconView = itemView.findViewById(IdRes.multi_select_icon);
        selectorLayout = itemView.findViewById(IdRes.multi_select_selector);
        selectorLayout.setOnClickListener(this);
        selectorLayout.getBackground().setColorFilter(ColorUtils.getThemeColor(selectorLayout.getContext(), AttrIds.selectorBackgroundColor), PorterDuff.Mode.SRC_ATOP);
        countText = itemView.findViewById(IdRes.multi_select_count);
        countText.setTypeface(AppPreferences.getMediumTypeface());
        detailText = itemView.findViewById(IdRes.multi_select_detail);
        detailText.setTypeface(AppPreferences.getRegularTypeface());
        bottomText = itemView.findViewById(IdRes.multi_select_bottom_text);
        bottomText.setTypeface(AppPreferences.getRegularTypeface());
    }

    /**
     * The argument is in dp and is converted to pixels before it is applied.
     */
    private void setBottomMargin(int margin) {
        ViewGroup.MarginLayoutParams bottomLP = (ViewGroup.MarginLayoutParams) bottomText.getLayoutParams();
        bottomLP.bottomMargin = AppPreferences.dpToPx(margin);
        bottomText.setLayoutParams(bottomLP);
    }

    @Override
    public void bind(Chat chat, Message message) {
        super.bind(chat, message);
        container.setMaxWidth(getMaxTextWidth());
        // The title may be at most 28 dp narrower than the container. For example, a 300 px cap at
        // density 1 leaves 272 px.
        titleText.setMaxWidth(container.getMaxWidth() - AppPreferences.dpToPx(28));
        selectedTexts.clear();
        selectedItems.clear();

        FormService.setMessageText(titleText, message.getMessage(), self);

        badgeLayout.setVisibility(View.GONE);

        if (message.getMeta() != null)
            message.getMeta().getInputCard();
        dismissButton.setVisibility(View.GONE);
        // The dismiss button stays hidden in this method, and its listener reports the bound
        // message to selectionCallback.
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectionCallback.onMessageClick(message);
            }
        });
        tagLayout.setVisibility(View.GONE);
        selectorLayout.setVisibility(View.GONE);
        // Tag padding is reset to zero because recycled holders keep their earlier padding.
        tagLayout.setPadding(0, 0, 0, 0);
        // The status set here (2, 5, 6) is not the one the action text holder uses (1, 5, 6, 7).
        if (message.getMeta() != null && message.isLastMessage() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5))
            showOptions(message.getMeta().getSelectionOptions());
        if (self)
            detailText.setTextColor(ColorUtils.getThemeColor(detailText.getContext(), AttrIds.selfDetailTextColor));
        else
            detailText.setTextColor(ColorUtils.getThemeColor(detailText.getContext(), AttrIds.otherDetailTextColor));
        bindTextVisibility(message, true, container, detailText, bottomText, true);
        // The bottom text gets a 4 dp margin while the selector is visible and 10 dp otherwise.
        setBottomMargin(selectorLayout.getVisibility() == View.VISIBLE ? 4 : 10);
    }

    /** Offers the options as tags: a tap selects a tag or lets it go, and the selector shows while one is chosen. */
    private void showOptions(List<String> options) {
        // With null options the tags stay hidden. An empty list makes the tag area visible with no
        // tags in it.
        if (options == null) return;
        tagLayout.removeAllViews();
        tagLayout.setVisibility(View.VISIBLE);
        for (String option : options) {
            TextView tag = new TextView(tagLayout.getContext());
            tag.setText(option);
            tag.setPadding(AppPreferences.dpToPx(10), AppPreferences.dpToPx(6), AppPreferences.dpToPx(10), AppPreferences.dpToPx(6));
            paintTag(tag, false);
            tag.setOnClickListener(v -> {
                // remove returns false when the text is absent, and then it is added. Matching is
                // by string, so two tags with the same text share one entry. For example, tapping
                // the first "Yes" adds it and tapping the second "Yes" removes it.
                if (!selectedTexts.remove(option)) selectedTexts.add(option);
                paintTag(tag, selectedTexts.contains(option));
                // The count, badge and selector follow the list size. For example, choosing A and
                // then B shows "2", and removing both hides the badge and the selector.
                countText.setText(String.valueOf(selectedTexts.size()));
                badgeLayout.setVisibility(selectedTexts.isEmpty() ? View.GONE : View.VISIBLE);
                selectorLayout.setVisibility(selectedTexts.isEmpty() ? View.GONE : View.VISIBLE);
            });
            tagLayout.addView(tag);
        }
    }

    /** A chosen tag is filled with the chip colour, the others only outlined. */
    private static void paintTag(TextView tag, boolean chosen) {
        // One theme colour serves as the border for every tag, the fill for chosen tags and the
        // text colour for unchosen ones. Chosen tags use white text.
        int color = ColorUtils.getThemeColor(tag.getContext(), AttrIds.salesIQSuggestionChipBorderColor);
        tag.setBackground(ColorUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, chosen ? color : Color.TRANSPARENT, AppPreferences.dpToPx(14), AppPreferences.dpToPx(1), color));
        tag.setTextColor(chosen ? Color.WHITE : color);
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the selector are handled, since that is the one view registered with this
        // listener.
        if (v.getId() == selectorLayout.getId()) {
            if (multiSelect) {
                if (!selectedItems.isEmpty() && listener != null) {
                    ArrayList<String> texts = new ArrayList<>();
                    // Each map's "text" value is joined for display, while the payload is the JSON
                    // of the full maps.
                    for (int i = 0; i < selectedItems.size(); i++)
                        texts.add(selectedItems.get(i).get("text"));
                    listener.onSendMessage(TextUtils.join(", ", texts), Message.MessageType.WidgetMultiSelect, JsonUtils.toJson(selectedItems), null);
                }
            } else {
                // For example, [Red, Blue] sends "Red, Blue" with the JSON of that list. Nothing
                // is sent when the list is empty or the listener is null, and the selection is not
                // cleared after sending.
                if (!selectedTexts.isEmpty() && listener != null)
                    listener.onSendMessage(TextUtils.join(", ", selectedTexts), Message.MessageType.WidgetMultiSelect, JsonUtils.toJson(selectedTexts), null);
            }
        }
    }
}
