/*
 * Media controller that shows its panel over the bottom of the anchor's parent and fades it in and
 * out. setAnchorView moves the controller's parent frame into the anchor's parent and installs a
 * touch listener there; taps then toggle show and hide, which animate the frame's alpha. container
 * is set only by setAnchorView with a non-null anchor, and hide, show and the fade listener all
 * use it.
 */
package app.video;

import android.animation.Animator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;

public final class VideoControls extends MediaController {

    public FrameLayout container = null;
    public View anchorView = null;

    public VideoControls(Context context) {
        super(context);
    }

    /**
     * Visibility follows alpha: the frame becomes visible when a fade starts from 0 and gone when
     * a fade ends at 0.
     */
    public final Animator.AnimatorListener fadeListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            if (container.getAlpha() == 0) {
                container.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (container.getAlpha() == 0) {
                container.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    @Override
    public void hide() {
        super.hide();
        container.animate().setListener(fadeListener).alpha(0).start();
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        super.setMediaPlayer(player);
    }

    @Override
    public void setAnchorView(View anchorView) {
        if (this.anchorView != null) {
            // detach from the previous anchor's parent
            ViewGroup parentView = (ViewGroup) container.getParent();
            parentView.removeView(container);
            parentView.setOnTouchListener(null);
        }

        this.anchorView = anchorView;

        if (anchorView != null) {
            // attach to the new anchor's parent
            container = (FrameLayout) getParent();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            ViewGroup parentView = (ViewGroup) anchorView.getParent();
            parentView.setOnTouchListener(touchListener);
            if (container.getParent() != null) {
                ((LinearLayout) container.getParent()).removeView(container);
            }
            // Alpha starts at 1 or 0 to match whether the controls are showing, so attaching does
            // not flash them.
            container.setAlpha(isShowing() ? 1 : 0);
            parentView.addView(container, params);
        }

        super.setAnchorView(anchorView);
    }

    public final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (isShowing()) {
                        hide();
                    } else {
                        // Showing with a 3000 ms timeout lets the controller hide itself after
                        // three seconds.
                        show(3000);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    hide();
                    break;
            }
            // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this listener.
            return true;
        }
    };

    @Override
    public void show(int timeout) {
        super.show(timeout);
        container.animate().alpha(1).start();
    }
}
