/*
 * Animates three dots that swell and shrink in a staggered loop to show typing. The constructor
 * gives all dots one shared oval drawable and, in the dark theme only, sets a capitalized label.
 * bind builds a new pulse each time, after stopping a running one. The pulse loops because its end
 * listener starts it again. stopAnimation removes that listener before cancelling, then resets
 * every dot to normal scale.
 */
package app.chat.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import app.livechat.IdRes;
import app.livechat.StringIds;
import app.chat.Message;
import app.chat3.ColorUtils;
import app.state.Chat;

public class TypingIndicatorViewHolder extends VisitorMessageViewHolder
{
    private View dot1, dot2, dot3;
    /**
     * Current pulse; null until the first bind, so stopAnimation must not run before bind.
     */
    private AnimatorSet pulseAnimator;
    private TextView loadingLabel;

    public TypingIndicatorViewHolder(View itemView, boolean self) {
        super(itemView, self);

        dot1 = itemView.findViewById(IdRes.typingDot1);
        dot2 = itemView.findViewById(IdRes.typingDot2);
        dot3 = itemView.findViewById(IdRes.typingDot3);

        // One drawable instance backs all three dots, so changing it changes every dot.
        GradientDrawable d = ColorUtils.createShapeDrawable(GradientDrawable.OVAL, ColorUtils.resolveColor(dot1.getContext(), android.R.attr.textColorTertiary));

        dot1.setBackground(d);
        dot2.setBackground(d);
        dot3.setBackground(d);

        String mode = ColorUtils.getThemeMode(dot1.getContext());
        // The label is looked up and set only in the dark theme. Otherwise loadingLabel stays null.
        if("DARK".equalsIgnoreCase(mode)) {
            loadingLabel = itemView.findViewById(IdRes.typingLabel);
            String loading = loadingLabel.getContext().getResources().getString(StringIds.typingText);
            // Uppercases the first character only. Example: "typing..." becomes "Typing...". The
            // string must be non-empty, or substring throws.
            loading = loading.substring(0, 1).toUpperCase() + loading.substring(1);
            loadingLabel.setText(loading);
        }
    }

    @Override
    public void bind(Chat chat, final Message item)
    {
        super.bind(chat, item);

        // A running pulse is stopped before being replaced, so two loops never scale the same
        // dots.
        if(pulseAnimator != null && pulseAnimator.isRunning())
        {
            stopAnimation();
        }

        // Each dot grows to 1.6 times its size and returns to 1.0 in one run.
        final ObjectAnimator scaleX = ObjectAnimator.ofFloat(dot1, "scaleX",  1.0f, 1.6f,1.0f);
        final ObjectAnimator scaleY = ObjectAnimator.ofFloat(dot1, "scaleY", 1.0f, 1.6f, 1.0f);

        AnimatorSet set0= new AnimatorSet();
        set0.playTogether(scaleX, scaleY);

        final ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(dot2, "scaleX",  1.0f, 1.6f,1.0f);
        final ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(dot2, "scaleY", 1.0f, 1.6f, 1.0f);

        AnimatorSet set1= new AnimatorSet();
        set1.playTogether(scaleX1, scaleY1);
        // With starts at 0, 250 and 500 ms, the dots peak one after another from left to right.
        set1.setStartDelay(250);

        final ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(dot3, "scaleX",  1.0f, 1.6f,1.0f);
        final ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(dot3, "scaleY", 1.0f, 1.6f, 1.0f);

        AnimatorSet set2= new AnimatorSet();
        set2.playTogether(scaleX2, scaleY2);
        set2.setStartDelay(500);

        pulseAnimator = new AnimatorSet();
        pulseAnimator.playTogether(set0, set1, set2);
        pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // The set's duration applies to each child, so each dot takes 500 ms. One full cycle ends
        // when the third dot finishes at 500 + 500 = 1000 ms.
        pulseAnimator.setDuration(500);
        pulseAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Restarting on end is what makes the pulse loop; there is no repeat count.
                pulseAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        pulseAnimator.start();
    }

    public void stopAnimation() {
        // A cancelled set also reports its end, which would start the pulse again.
        pulseAnimator.removeAllListeners();
        pulseAnimator.cancel();
        // Cancelling can leave a dot mid-scale, so each dot is reset to 1.0 on both axes.
        dot1.setScaleX(1.0f);
        dot1.setScaleY(1.0f);

        dot2.setScaleX(1.0f);
        dot2.setScaleY(1.0f);

        dot3.setScaleX(1.0f);
        dot3.setScaleY(1.0f);
    }
}
