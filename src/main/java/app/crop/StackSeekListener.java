/*
 * Animation updater that moves the pager along a range of stacks: progress 0.5 from index 1 to 5
 * gives page 3, reached by a smooth scroll. update always returns false.
 */
package app.crop;

import app.animation.AnimationTrack;

public final class StackSeekListener extends AnimationTrack.Updater {
    public final StackPagerView view;
    public final int minIndex;
    public final int maxIndex;

    public StackSeekListener(StackPagerView stackPagerView, int min, int max) {
        view = stackPagerView;
        minIndex = min;
        maxIndex = max;
    }

    @Override
    public final boolean update(float progress) {
        view.setIndex(Math.round(minIndex + progress * (maxIndex - minIndex)), true);
        return false;
    }
}
