/*
 * Builds the RecyclerContainer's scrolling list on the main thread. It creates the
 * ScrollLockRecyclerView and attaches the scroll listener, then picks a gated flexbox manager when
 * data's wrap is true and a gated linear one otherwise. It wraps container.items in a new
 * ItemAdapter, adds the list to the container and creates the SnapScroller. RecyclerContainer.bind
 * runs it directly or posts it, and it reads the container's data, so those properties must
 * already be stored.
 */
package app.crop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ui.scroll.ScrollLockRecyclerView;

public final class SetupRunnable implements Runnable {
    public final RecyclerContainer container;

    public SetupRunnable(RecyclerContainer container) {
        this.container = container;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final void run() {
        // Read once from direction and wrap, and used by both the scroll bar and layout manager
        // choices below.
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
        container.recyclerView.addOnScrollListener(new ScrollListener(this));

        if((Boolean) container.data.get("wrap")) {
            // Both layout managers receive this runnable and reach container.userScrollEnabled
            // through it on every scroll check.
            container.flexLayoutManager = new GatedFlexLayoutManager(this, container.getContext());

            if (isHorizontal) {
                // The flex direction is 2 (column) for horizontal and 0 (row) for vertical.
                container.flexLayoutManager.setFlexDirection(2);
            } else {
                container.flexLayoutManager.setFlexDirection(0);
            }
            container.flexLayoutManager.setFlexWrap(com.google.android.flexbox.FlexWrap.WRAP);
            GatedFlexLayoutManager flexLayoutManager = container.flexLayoutManager;
            // Written, with a new layout, only when the value actually changes.
            flexLayoutManager.setJustifyContent(3);
            container.flexLayoutManager.setAlignItems(2);

            container.recyclerView.setLayoutManager(container.flexLayoutManager);
        } else {
            container.getContext();
            GatedLinearLayoutManager layoutManager;

            layoutManager = new GatedLinearLayoutManager(this, isHorizontal ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL);
            container.recyclerView.setLayoutManager(layoutManager);
        }
        // The adapter gets the container's items list itself, not a copy, so until reload swaps in
        // a sorted copy, edits to items change the adapter's data.
        container.adapter = container.new ItemAdapter(container.items);
        container.recyclerView.setAdapter(container.adapter);
        // add views to container
        container.addView(container.recyclerView);
        // init scroller
        Context context = container.getContext();
        container.smoothScroller = container.new SnapScroller(context);
    }
}
