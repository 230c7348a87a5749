/*
 * Renders a rating question with ten tappable star rows. Tapping row N colours stars 1 to N as
 * selected and the rest as unselected, then after 100 ms sends N as a WidgetStarRating reply
 * through the ItemListener. The rating panel shows only on the last message while the chat status
 * is 2, 5 or 6. Rows are registered for clicks in the constructor. The rating comes from the tag
 * of the tapped view, and index i in both arrays stands for star i+1.
 */
package app.chat.view;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.livechat.IdRes;
import app.livechat.AttrIds;
import app.livechat.DrawableRes;
import app.chat.Message;
import app.chat2.FormService;
import app.chat3.ChatSession;
import app.chat3.ColorUtils;
import app.state.Chat;
import app.prefs.AppPreferences;
import listeners.ItemClickHandler;
import listeners.ItemListener;

public class StarRatingViewHolder extends VisitorMessageViewHolder implements View.OnClickListener
{
    private TextView questionText, footerText;
    private LinearLayout extraLayout, footerLayout;
    /**
     * Both arrays hold exactly ten entries, one per star, and onClick indexes them from 0 to
     * rating-1 and from rating to 9.
     */
    private RelativeLayout[] starRows = new RelativeLayout[10];
    private ImageView[] starImages = new ImageView[10];
    private ImageView thumbView;

    private ConstraintLayout ratingContainer;

    private TextView footerTitle;
    private ConstraintLayout ratingPanel;

    private ItemClickHandler clickHandler;
    private ItemListener ratingListener;

    public StarRatingViewHolder(View itemView, boolean self, ItemListener ratingListener, ItemClickHandler clickHandler)
    {
        super(itemView, self);
        super.setActionListener(ratingListener);
        this.ratingListener = ratingListener;
        this.clickHandler = clickHandler;

        ratingContainer = itemView.findViewById(IdRes.starRatingContainer);
        // The cast requires ConstraintLayout params; the container width is fixed to the text
        // width limit once per holder.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ratingContainer.getLayoutParams();
        params.width = getMaxTextWidth();
        ratingContainer.setLayoutParams(params);
        thumbView = itemView.findViewById(IdRes.messageIcon);


        questionText  = itemView.findViewById(IdRes.messageText);
        questionText.setTypeface(AppPreferences.getRegularTypeface());
        enableLinks(questionText);


        extraLayout = itemView.findViewById(IdRes.starRatingLayout);

        starRows[0] = itemView.findViewById(IdRes.starRow1);
        starRows[1] = itemView.findViewById(IdRes.starRow2);
        starRows[2] = itemView.findViewById(IdRes.starRow3);
        starRows[3] = itemView.findViewById(IdRes.starRow4);
        starRows[4] = itemView.findViewById(IdRes.starRow5);
        starRows[5] = itemView.findViewById(IdRes.starRow6);
        starRows[6] = itemView.findViewById(IdRes.starRow7);
        starRows[7] = itemView.findViewById(IdRes.starRow8);
        starRows[8] = itemView.findViewById(IdRes.starRow9);
        starRows[9] = itemView.findViewById(IdRes.starRow10);
        // Every one of the ten row ids must resolve, or this loop throws NullPointerException on
        // the missing row.
        for (RelativeLayout starRow : starRows) starRow.setOnClickListener(this);


        starImages[0] = itemView.findViewById(IdRes.starImage1);
        starImages[1] = itemView.findViewById(IdRes.starImage2);
        starImages[2] = itemView.findViewById(IdRes.starImage3);
        starImages[3] = itemView.findViewById(IdRes.starImage4);
        starImages[4] = itemView.findViewById(IdRes.starImage5);
        starImages[5] = itemView.findViewById(IdRes.starImage6);
        starImages[6] = itemView.findViewById(IdRes.starImage7);
        starImages[7] = itemView.findViewById(IdRes.starImage8);
        starImages[8] = itemView.findViewById(IdRes.starImage9);
        starImages[9] = itemView.findViewById(IdRes.starImage10);

        footerLayout = itemView.findViewById(IdRes.starRatingFooterLayout);
        footerText = itemView.findViewById(IdRes.starRatingFooterText);
        footerText.setTypeface(AppPreferences.getRegularTypeface());
        ratingPanel = itemView.findViewById(IdRes.starRatingPanel);
        footerTitle = itemView.findViewById(IdRes.starRatingFooterTitle);
        footerTitle.setTypeface(AppPreferences.getRegularTypeface());
    }

    @Override
    public void bind(final Chat chat, final Message item)
    {
        super.bind(chat, item);

        FormService.setMessageText(questionText,item.getMessage(), self);

        if(item.getMeta() != null) {
            item.getMeta().getCard();
        }
        // The thumb is hidden, but its listener still calls clickHandler, which must be non-null
        // if the thumb is ever shown.
        thumbView.setVisibility(View.GONE);
        thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickHandler.onIconClick(item);
            }
        });

        // Example: the last message with chat status 6 shows the stars, while status 3, or an
        // earlier message, hides them.
        if (item.isLastMessage() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5))
        {
            extraLayout.setVisibility(View.VISIBLE);
            if (item.getMeta() != null) {
                item.getMeta().getInput();
            }
        }
        else{
            extraLayout.setVisibility(View.GONE);
        }

        ratingContainer.setMaxWidth(getMaxTextWidth());
        // The question is kept 28 dp narrower than the container. Example: a 600 px limit at
        // density 2 gives 600 - 56 = 544 px.
        questionText.setMaxWidth(getMaxTextWidth() - AppPreferences.dpToPx(28.0F));

        bindTextVisibility(item, true, ratingContainer, footerTitle, footerText, true);
    }

    @Override
    public void onClick(View view)
    {
        // Views without a tag are ignored, so only tagged rows produce a rating.
        if (view.getTag() == null) {
            return;
        }
        // The tag must convert to a number from 0 to 10. Example: tag 4 colours images 0 to 3 as
        // selected and 4 to 9 as unselected. A value above 10 would index past the array, and 0
        // unselects every star.
        final int rating = ChatSession.toInt(view.getTag());
        for(int i=0; i<rating; i++) {
            starImages[i].setImageDrawable(ChatSession.getTintedDrawable(itemView.getContext(), DrawableRes.mobilisten_tick_edit, ColorUtils.resolveColor(itemView.getContext(), AttrIds.starSelectedColor)));
        }
        // For rating 10 every star is already selected, so the unselect loop is skipped.
        if(rating != 10) {
            for (int i = rating; i < 10; i++) {
                starImages[i].setImageDrawable(ChatSession.getTintedDrawable(itemView.getContext(), DrawableRes.mobilisten_tick_edit, ColorUtils.resolveColor(itemView.getContext(), AttrIds.starUnselectedColor)));
            }
        }
        if (ratingListener != null) {
            // The reply is posted on the calling thread's looper 100 ms after the stars are
            // recoloured in this call. With no listener, the stars change but nothing is sent.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The same rating string is sent as both the displayed text and the value, for
                    // example "7" and "7".
                    ratingListener.onReply(String.valueOf(rating), Message.MessageType.WidgetStarRating, String.valueOf(rating), null);
                }
            }, 100);
        }
    }
}
