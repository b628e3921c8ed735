/*
 * Moves a shape's bounds: left, top, width and height each go linearly from their start value to
 * their end value. For example, width 100 to 200 at progress 0.25 gives 125. Progress is not
 * clamped. Unlike the other updaters here, update returns false.
 */
package app.crop;

import app.animation.AnimationTrack;

public final class ShapeBoundsTransition extends AnimationTrack.Updater {

    public final ShapeView target;
    public final float fromLeft;
    public final float toLeft;
    public final float fromTop;
    public final float toTop;
    public final float fromWidth;
    public final float toWidth;
    public final float fromHeight;
    public final float toHeight;

    @Override
    public final boolean update(float progress) {
        this.target.setShapeBoundsLeft(this.fromLeft + progress * (this.toLeft - this.fromLeft));
        this.target.setShapeBoundsTop(this.fromTop + progress * (this.toTop - this.fromTop));
        this.target.setShapeBoundsWidth(this.fromWidth + progress * (this.toWidth - this.fromWidth));
        this.target.setShapeBoundsHeight(this.fromHeight + progress * (this.toHeight - this.fromHeight));
        return false;
    }

    public ShapeBoundsTransition(ShapeView target, float fromLeft, float toLeft, float fromTop, float toTop,
            float fromWidth, float toWidth, float fromHeight, float toHeight) {
        this.target = target;
        this.fromLeft = fromLeft;
        this.toLeft = toLeft;
        this.fromTop = fromTop;
        this.toTop = toTop;
        this.fromWidth = fromWidth;
        this.toWidth = toWidth;
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
    }
}
