/*
 * Shows a form-style chat message as a text bubble with a time line, a hidden icon, and a divider
 * view. The divider appears only on the last message while the chat status is 2, 5 or 6. The
 * constructor registers this holder as the divider's click listener. bind stores the bound message
 * in a field and sets visibility. onClick waits 200 ms, then lays an InfoFragment over the
 * activity content, passing the message meta serialized as JSON. Because onClick reads the field,
 * it always uses the message bound most recently.
 */
package app.chat.view;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout;

import app.livechat.IdRes;
import app.livechat.AttrIds;
import app.chat.Message;
import app.chat2.FormService;
import app.chat3.ColorUtils;
import app.dialog.InfoFragment;
import app.state.Chat;
import app.prefs.AppPreferences;
import app.context.AppContextProvider;
import app.callback.ClickCallback;
import listeners.ItemClickHandler;
import listeners.ItemListener;

public class EmbeddedFormViewHolder extends VisitorMessageViewHolder implements View.OnClickListener
{
    MobilistenFlexboxLayout flexLayout;
    private ConstraintLayout container;
    private TextView titleText, subtitleText, statusText;
    private ImageView messageIcon;
    private View dividerView;

    /**
     * Last bound message; read later by the delayed divider tap, not captured at bind time.
     */
    private Message message;
    private ItemClickHandler actionHandler;
    private ItemListener listener;

    public EmbeddedFormViewHolder(View itemView, boolean self, ItemListener listener, int adapterType, ItemClickHandler actionHandler)
    {
        super(itemView, self);
        super.setActionListener(listener);
        this.listener = listener;
        this.actionHandler = actionHandler;

        container = itemView.findViewById(IdRes.embeddedFormContainer);
        flexLayout = itemView.findViewById(IdRes.embeddedFormFlexLayout);

        messageIcon = itemView.findViewById(IdRes.messageIcon);
        titleText = itemView.findViewById(IdRes.messageText);
        titleText.setTypeface(AppPreferences.getRegularTypeface());

        enableLinks(titleText);

        dividerView = itemView.findViewById(IdRes.embeddedFormDivider);
        // The divider sends its taps to this holder's onClick.
        dividerView.setOnClickListener(this);
        // SRC_ATOP paints the colour only where the existing background is opaque, so the
        // background keeps its shape but takes the bubble colour.
        dividerView.getBackground().setColorFilter(ColorUtils.resolveColor(dividerView.getContext(), AttrIds.bubbleBackgroundColor), PorterDuff.Mode.SRC_ATOP);
        subtitleText = itemView.findViewById(IdRes.embeddedFormSubtitle);
        subtitleText.setTypeface(AppPreferences.getMediumTypeface());

        statusText = itemView.findViewById(IdRes.embeddedFormTime);
        statusText.setTypeface(AppPreferences.getRegularTypeface());
    }

    @Override
    public void bind(final Chat chat, final Message item)
    {
        super.bind(chat, item);
        // Reapplied on every bind so the container never grows past the text width limit.
        container.setMaxWidth(getMaxTextWidth());

        message = item;
        FormService.setMessageText(titleText,item.getMessage(), self);

        if(item.getMeta() != null) {
            item.getMeta().getCard();
        }

        // The icon is hidden, yet its listener is still set; a tap would call actionHandler, which
        // must then be non-null.
        messageIcon.setVisibility(View.GONE);
        messageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionHandler.onIconClick(item);
            }
        });

        // Example: the last message in a chat with status 5 shows the divider, while the same
        // message with status 3, or any earlier message, hides it.
        if (item.isLastMessage()
                && (chat.getStatus() == 2
                || chat.getStatus() == 6
                || chat.getStatus() == 5)) {
            dividerView.setVisibility(View.VISIBLE);
            //noinspection ConstantConditions
            item.getMeta().getInput();
        }
        else {
            dividerView.setVisibility(View.GONE);
        }

        String time = item.getTimeLabel();
        // Width switches to WRAP_CONTENT, bounded by the max width set above. The params are
        // applied only after the time text is set.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        statusText.setVisibility(View.VISIBLE);
        statusText.setText(time);

        container.setLayoutParams(params);
    }

    @Override
    public void onClick(View view)
    {
        // The match is by id, so only the divider's id reaches the delayed branch.
        if(view.getId() == dividerView.getId()) {
            // The Handler is created on the calling thread's looper, which is the main thread for
            // a click, and the fragment is added 200 ms after the tap.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The cast requires the divider's context to be an AppCompatActivity; any
                    // other context throws ClassCastException.
                    FragmentManager fragmentManager = ((AppCompatActivity)dividerView.getContext()).getSupportFragmentManager();
                    InfoFragment fragment = new InfoFragment();
                    fragment.setListener(new ClickCallback() {});
                    Bundle bundle = new Bundle();

                    // The fragment receives the meta as a JSON string under the key "data".
                    bundle.putString("data", AppContextProvider.getSerializer().toJson(message.getMeta()));
                    fragment.setArguments(bundle);

                    // The fragment is added over android.R.id.content and put on the back stack,
                    // so Back removes it.
                    fragmentManager.beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();
                }
            }, 200);
        }
    }
}
