/*
 * Child container that skips adding a wrapper as a view when that wrapper's data enables the
 * renderer.
 */
package app.crop;

import android.content.Context;

public final class ViewAddingContainer extends ChildrenView {
    public ViewAddingContainer(Context context) {
        super(context);
    }

    @Override
    public final void addChildAt(ShadowLayout wrapper, int index) {
        if (wrapper.isRendererEnabled()) {
            return;
        }
        addView(wrapper, index);
    }
}
