/*
 * Displays a visitor message laid out as a carousel card. The constructor does most of the work.
 * It caps the header at the maximum bubble width, and gives the card, list and footer panels
 * rounded 12 dp backgrounds in theme colours. It makes the horizontal card list snap page by page,
 * tints the options list background and assigns typefaces. bind only sets the title through
 * FormService, passing the base class's self flag, and writes the message time label into two text
 * views. All other state is fixed when the holder is created.
 */
package app.chat.view;

import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout;

import app.chat.Message;
import app.chat2.FormService;
import app.chat3.ColorUtils;
import app.livechat.AttrIds;
import app.livechat.IdRes;
import app.state.Chat;

import app.prefs.AppPreferences;

import listeners.ItemClickHandler;

public class CarouselHolder extends VisitorMessageViewHolder {

    private ConstraintLayout headerLayout;
    private ConstraintLayout chipLayout;
    private LinearLayout wrapLayout;
    private LinearLayout footerLayout;
    private TextView totalText;
    private TextView labelText;
    private TextView detailText;
    private LinearLayoutManager layoutManager;
    private LinearLayoutManager listLayoutManager;
    private RecyclerView recyclerView;
    private TextView titleText, subtitleText;
    private RecyclerView listView;
    private ItemClickHandler callback;
    private MobilistenFlexboxLayout flexLayout;
    private int selectionCount = 0;

    public CarouselHolder(View itemView, boolean self, ItemClickHandler callback) {
        super(itemView, self);
        this.callback = callback;
        headerLayout = itemView.findViewById(IdRes.carousel_container);

        // This bubble uses the maximum bubble width, whereas the text-style holders use the
        // maximum text width.
        ViewGroup.MarginLayoutParams lp = (ConstraintLayout.LayoutParams) headerLayout.getLayoutParams();
        lp.width = getMaxBubbleWidth();
        headerLayout.setLayoutParams(lp);

        chipLayout = itemView.findViewById(IdRes.carousel_card);
        // createRoundedDrawable takes a shape, a fill colour and a radius. The tag chips pass a 1
        // dp width and a border colour in the last two places, so the two zeros here leave these
        // panels without an outline.
        chipLayout.setBackground(ColorUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ColorUtils.getThemeColor(chipLayout.getContext(), AttrIds.carouselCardBackground), AppPreferences.dpToPx(12), 0, 0));

        wrapLayout = itemView.findViewById(IdRes.carousel_list_layout);
        wrapLayout.setBackground(ColorUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ColorUtils.getThemeColor(wrapLayout.getContext(), AttrIds.carouselCardBackground), AppPreferences.dpToPx(12), 0, 0));

        flexLayout = itemView.findViewById(IdRes.carousel_flex_layout);

        footerLayout = itemView.findViewById(IdRes.carousel_footer);
        footerLayout.setBackground(ColorUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ColorUtils.getThemeColor(footerLayout.getContext(), AttrIds.carouselFooterBackground), AppPreferences.dpToPx(12), 0, 0));

        recyclerView = wrapLayout.findViewById(IdRes.carousel_list);
        // The manager is horizontal and not reversed, so cards run left to right.
        layoutManager = new LinearLayoutManager(recyclerView.getContext(), RecyclerView.HORIZONTAL, false);

        // PagerSnapHelper makes each fling settle on a single card instead of stopping between two
        // cards.
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        titleText = itemView.findViewById(IdRes.carousel_title);
        titleText.setTypeface(AppPreferences.getRegularTypeface());
        enableLinks(titleText);
        subtitleText = itemView.findViewById(IdRes.carousel_subtitle);
        subtitleText.setTypeface(AppPreferences.getMediumTypeface());
        labelText = itemView.findViewById(IdRes.carousel_label);
        labelText.setTypeface(AppPreferences.getRegularTypeface());
        listView = itemView.findViewById(IdRes.carousel_options);
        // The options list needs a background drawable from its layout, since getBackground() is
        // called on it directly. SRC_ATOP paints the selector colour over that drawable's existing
        // pixels.
        listView.getBackground().setColorFilter(ColorUtils.getThemeColor(listView.getContext(), AttrIds.selectorBackgroundColor), PorterDuff.Mode.SRC_ATOP);
        listLayoutManager = new LinearLayoutManager(listView.getContext());
        enableLinks(titleText);
        enableLinks(labelText);
        totalText = itemView.findViewById(IdRes.carousel_total_text);
        totalText.setTypeface(AppPreferences.getRegularTypeface());
        detailText = itemView.findViewById(IdRes.carousel_detail_text);
        detailText.setTypeface(AppPreferences.getRegularTypeface());
    }

    @Override
    public void bind(Chat chat, Message message) {
        super.bind(chat, message);

        // The title text goes through FormService with the self flag, the same helper
        // MultiSelectViewHolder uses for its title.
        FormService.setMessageText(titleText, message.getMessage(), self);

        if (message.getMeta() != null)
            message.getMeta().getInputCard();

        // The same time label appears in both the total and the detail text views.
        String timeLabel = message.getTimeLabel();
        totalText.setText(timeLabel);
        detailText.setText(timeLabel);
    }
}
