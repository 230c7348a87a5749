/*
 * Renders a chat message as a bubble with a title, an options tag and icon, and time and status
 * rows. The constructor finds the views, pins the container to the maximum bubble width and
 * applies fonts and theme colors. Each bind sets the title text and hides the close button and the
 * options layout. It also points the close button at the click handler for the bound message and
 * caps the container and title widths.
 */
package app.chat.view;

import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.Message;
import app.chat2.FormService;
import app.chat3.ColorUtils;
import app.livechat.AttrIds;
import app.livechat.IdRes;
import app.state.Chat;
import app.prefs.AppPreferences;
import app.measure.MeasureHelper;
import listeners.ItemClickHandler;
import listeners.ItemListener;

import java.util.ArrayList;

public class OptionsMessageViewHolder extends VisitorMessageViewHolder {

    private TextView titleView;

    private LinearLayout optionsLayout;

    private ConstraintLayout container;

    private TextView tagView;

    private ImageView iconView;

    private TextView timeView;

    private TextView statusView;

    private RelativeLayout footerLayout;

    private ImageView closeButton;

    private ItemClickHandler callback;

    private ItemListener listener;
    
    abstract class OptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    }



    private MeasureHelper measureHelper = new MeasureHelper();


    OptionsAdapter adapter = null;

    private ArrayList<Message.RespondedMessage.RespondedMessageStub> pendingItems = new ArrayList<>();

    boolean enabled = true;

    int selectedPosition = 0;

    int rowCount = 0;

    Message.RespondedMessage.RespondedMessageStub selectedOption = null;




    /**
     * The click handler is stored as callback and the action listener as listener; only the view
     * and isVisitor go to the base constructor.
     */
    public OptionsMessageViewHolder(View view, boolean isVisitor, ItemListener actionListener, ItemClickHandler clickHandler) {
        super(view, isVisitor);
        callback = clickHandler;
        listener = actionListener;

        container = view.findViewById(IdRes.optionsMessageContainer);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        layoutParams.width = getMaxBubbleWidth();
        container.setLayoutParams(layoutParams);

        closeButton = view.findViewById(IdRes.closeButton);

        titleView = view.findViewById(IdRes.optionsMessageTitle);
        titleView.setTypeface(AppPreferences.getRegularFont());

        enableLinks(titleView);

        tagView = view.findViewById(IdRes.optionsTag);
        // The tag background is a rectangle with 4 dp corners, filled with the theme's button
        // background color.
        tagView.setBackground(ColorUtils.createRoundedShape(GradientDrawable.RECTANGLE, ColorUtils.resolveColor(tagView.getContext(), AttrIds.buttonBackgroundColor), AppPreferences.dpToPx(4.0f), 0, 0));
        tagView.setTypeface(AppPreferences.getRegularFont());
        optionsLayout = view.findViewById(IdRes.optionsLayout);

        footerLayout = view.findViewById(IdRes.optionsFooter);
        iconView = view.findViewById(IdRes.optionsIcon);
        iconView.setColorFilter(ColorUtils.resolveColor(iconView.getContext(), AttrIds.optionsIconColor), PorterDuff.Mode.SRC_ATOP);

        timeView = view.findViewById(IdRes.optionsMessageTime);
        timeView.setTypeface(AppPreferences.getRegularFont());

        statusView = view.findViewById(IdRes.optionsMessageStatus);
        statusView.setTypeface(AppPreferences.getRegularFont());
    }


    @Override
    public void bind(final Chat chat, final Message msg) {
        super.bind(chat, msg);

        FormService.setMessageText(titleView, msg.getMessage(), true);

        if (msg.getMeta() != null) {
            msg.getMeta().getCard();
        }

        // The close button stays hidden, but its listener is replaced on every bind so that it
        // reports this bind's msg.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onCloseClick(msg);
            }
        });

        if ((msg.isLastMessage()) && (msg.getMeta() != null)) {
            msg.getMeta().getOptions();
        } 
        // The options layout is hidden on every bind, whatever the message is.
        optionsLayout.setVisibility(View.GONE);

        container.setMaxWidth(getMaxTextWidth());
        // The title is 28 dp narrower than the container limit; at a density of 2, a limit of 800
        // px gives 800 − 56 = 744 px.
        titleView.setMaxWidth(getMaxTextWidth() - AppPreferences.dpToPx(28.0f));
        // The shared base helper sets the time and status rows for this bubble.
        bindTextVisibility(msg, true, container, timeView, statusView, true);
    }
}
