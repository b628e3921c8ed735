package item;

import android.widget.FrameLayout;

import app.crop.RecyclerContainer;

/** The row view of a RecyclerContainer: holds the item's margin box. */
public final class ItemContainer extends FrameLayout {
    public ItemContainer(RecyclerContainer container) {
        super(container.getContext());
    }
}
