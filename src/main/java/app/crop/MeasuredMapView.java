/*
 * Container whose clip rectangle follows the transform's width and height. Transform changes
 * animate the clip, except while the view has neither layout nor size.
 */
package app.crop;

import android.content.Context;

import app.animation.AnimationTrack;

import java.util.Map;

public class MeasuredMapView extends ChildContainerWidget {

    public MeasuredMapView(Context context) {
        super(context);
    }

    @Override
    public void setTransform(Map transform) {
        super.setTransform(transform);
        if (transform != null && transform.containsKey("width") && transform.containsKey("height")) {
            // The clip is reset only when the transform carries both a width and a height.
            this.clipRect.set(0, 0, this.getTransformWidth(), this.getTransformHeight());
        }
    }

    @Override
    public AnimationTrack createTransformAnimation(Map transform) {
        // With no layout and zero size, the transform is applied at once and null is returned
        // instead of a track.
        if (!isLaidOut() && getWidth() + getHeight() == 0) {
            setTransform(transform);
            return null;
        }
        return createClipRectAnimation(transform);
    }
}
