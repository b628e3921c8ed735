package app.crop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ui.scroll.ScrollLockRecyclerView;

/**
 * Builds the RecyclerView, its layout manager, adapter and snap scroller. Called on the UI thread
 * by render().
 */
public final class SetupRunnable implements Runnable {
    public final RecyclerContainer container;

    public SetupRunnable(RecyclerContainer container) {
        this.container = container;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final void run() {
        final boolean isHorizontal = container.isHorizontal();
        container.recyclerView = new ScrollLockRecyclerView(container.getContext());
        container.recyclerView.setViewHolder(container);
        container.recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // scroll bar
        if ((Boolean) container.data.get("isScrollBar")) {
            // horizontal
            if (isHorizontal)
                container.recyclerView.setHorizontalScrollBarEnabled(true);
            else
                container.recyclerView.setVerticalScrollBarEnabled(true);
        }
        // The listener is attached before a layout manager is set.
        container.recyclerView.k(new ScrollListener(this));

        if((Boolean) container.data.get("wrap")) {
            container.flexLayoutManager = new GatedFlexLayoutManager(this, container.getContext());

            if (isHorizontal) {
                // h1 gets 2 for horizontal and 0 for vertical.
                container.flexLayoutManager.h1(2);
            } else {
                container.flexLayoutManager.h1(0);
            }
            container.flexLayoutManager.i1();
            GatedFlexLayoutManager flexLayoutManager = container.flexLayoutManager;
            // s is only written, with u0 called, when its value actually changes.
            if (flexLayoutManager.s != 3) {
                flexLayoutManager.s = 3;
                flexLayoutManager.u0();
            }
            container.flexLayoutManager.g1(2);

            container.recyclerView.setLayoutManager(container.flexLayoutManager);
        } else {
            container.getContext();
            GatedLinearLayoutManager layoutManager;

            layoutManager = new GatedLinearLayoutManager(this, isHorizontal ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL);
            container.recyclerView.setLayoutManager(layoutManager);
        }
        // The adapter starts out sharing container.items rather than a copy.
        container.adapter = container.new ItemAdapter(container.items);
        container.recyclerView.setAdapter(container.adapter);
        // add views to container
        container.addView(container.recyclerView);
        // init scroller
        Context context = container.getContext();
        // The scroller is created last and is not attached to the RecyclerView here.
        container.smoothScroller = container.new SnapScroller(context);
    }
}
