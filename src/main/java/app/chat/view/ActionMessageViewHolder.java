/*
 * Renders a chat message as a bubble with a title and an action button that opens an options
 * dialog. The constructor finds the views, fixes the bubble width and applies fonts and theme
 * tints. Each bind fills the title, hides the remove button and shows the action button only on
 * the last message of a chat whose status is 2, 5 or 6. A tap on the action button schedules a
 * dialog fragment that receives the bound message's meta as JSON. The message field links the two:
 * bind stores it and the delayed tap handler reads it, so bind must run before any tap.
 */
package app.chat.view;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import app.chat.Message;
import app.chat2.FormService;
import app.chat3.ColorUtils;
import app.dialog.OptionsDialogFragment;
import app.livechat.AttrIds;
import app.livechat.IdRes;
import app.state.Chat;
import app.context.AppContextProvider;
import listeners.ItemClickHandler;
import listeners.ItemListener;
import app.prefs.AppPreferences;

public class ActionMessageViewHolder extends VisitorMessageViewHolder implements View.OnClickListener {

    private TextView titleView;

    private LinearLayout actionButton;

    private ConstraintLayout container;

    private TextView labelView;

    private ImageView iconView;

    private TextView timeView;

    private TextView statusView;

    private ImageView removeButton;

    private ItemListener actionListener;

    private ItemClickHandler itemListener;

    /**
     * The same listener goes to the base class and to a field here; the container width is pinned
     * to the maximum bubble width once, at construction.
     */
    public ActionMessageViewHolder(View view, boolean isVisitor, ItemListener actionListener, int attachmentHeight, ItemClickHandler listener) {
        super(view, isVisitor);
        super.setActionListener(actionListener);

        this.actionListener = actionListener;
        this.itemListener = listener;

        container = view.findViewById(IdRes.actionMessageContainer);
        // The cast needs the container's parent to be a ConstraintLayout; any other LayoutParams
        // type throws ClassCastException here.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        layoutParams.width = getMaxBubbleWidth();
        container.setLayoutParams(layoutParams);

        removeButton = view.findViewById(IdRes.closeButton);
        titleView = view.findViewById(IdRes.actionMessageTitle);
        titleView.setTypeface(AppPreferences.getRegularFont());
        actionButton = view.findViewById(IdRes.actionButton);
        actionButton.setOnClickListener(this);
        // SRC_ATOP paints the theme color only where the background drawable is already opaque, so
        // the button keeps its shape and takes the new color.
        actionButton.getBackground().setColorFilter(ColorUtils.resolveColor(actionButton.getContext(), AttrIds.buttonBackgroundColor), PorterDuff.Mode.SRC_ATOP);
        labelView = view.findViewById(IdRes.actionButtonLabel);
        labelView.setTypeface(AppPreferences.getTitleFont());
        iconView = view.findViewById(IdRes.actionButtonIcon);
        iconView.setColorFilter(ColorUtils.resolveColor(view.getContext(), AttrIds.actionIconColor));

        enableLinks(titleView);

        timeView = view.findViewById(IdRes.actionMessageTime);
        timeView.setTypeface(AppPreferences.getRegularFont());

        statusView = view.findViewById(IdRes.actionMessageStatus);
        statusView.setTypeface(AppPreferences.getRegularFont());
    }

   /**
    * Written by bind and read when the delayed dialog task runs, so it always refers to the
    * message most recently bound to this holder.
    */
   private Message message;

    @Override
    public void bind(final Chat chat, final Message msg) {
        super.bind(chat, msg);

        // The container may grow up to the text width limit but never shrinks below the bubble
        // width.
        container.setMaxWidth(getMaxTextWidth());
        container.setMinWidth(getMaxBubbleWidth());

        this.message = msg;
        FormService.setMessageText(titleView, msg.getMessage(), self);

        if(msg.getMeta() != null) {
            msg.getMeta().getCard();
        }
        // The remove button stays hidden, but its listener is replaced on every bind so it reports
        // this bind's msg and not a recycled one.
        removeButton.setVisibility(View.GONE);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemListener.onCloseClick(msg);
            }
        });

        // The button that opens the options shows on the last message of a chat at status 2, 5
        // or 6.
        if (msg.isLastMessage() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            if (msg.getMeta() != null) {
                msg.getMeta().getOptions();
            }
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.GONE);
        }

        // The shared base helper sets the time and status rows for this bubble.
        bindTextVisibility(msg, true, container, timeView, statusView, false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId()  == actionButton.getId()) {
            // The dialog opens 200 ms after the tap, on the looper of the thread that handled the
            // click.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The view's context must be an AppCompatActivity itself; a wrapped context
                    // fails this cast.
                    FragmentManager fragmentManager = ((AppCompatActivity) actionButton.getContext()).getSupportFragmentManager();
                    OptionsDialogFragment optionsDialogFragment = new OptionsDialogFragment();
                    optionsDialogFragment.setCallback(new ClickForwarder(this));
                    Bundle bundle = new Bundle();
                    // The meta is read when the task runs, so a rebind during the 200 ms delay
                    // changes which message's meta the dialog receives.
                    bundle.putString("data", AppContextProvider.getSerializer().toJson(message.getMeta()));
                    optionsDialogFragment.setArguments(bundle);
                    // Adding to android.R.id.content covers the activity's whole content, and the
                    // back-stack entry lets Back remove the dialog.
                    fragmentManager.beginTransaction().add(android.R.id.content, optionsDialogFragment).addToBackStack(null).commit();
                }
            }, 200);
        }
    }
}
