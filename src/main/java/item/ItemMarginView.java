package item;

import android.content.Context;
import android.widget.FrameLayout;

/** The box around a RecyclerContainer item that keeps its margins as padding. */
public final class ItemMarginView extends FrameLayout {
    public ItemMarginView(Context context, int left, int top, int right, int bottom) {
        super(context);
        setPadding(left, top, right, bottom);
    }
}
