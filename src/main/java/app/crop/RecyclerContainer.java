/*
 * Hosts child ShadowLayouts in a RecyclerView. bind records the saved scroll position and pixel
 * margins and starts SetupRunnable to build the list; addChildAt and removeChildView edit items;
 * reload filters that list, sorts it by z-index and diffs it into the ItemAdapter on the main
 * thread. The adapter wraps each child in an ItemContainer holding an ItemMarginView and asks the
 * script side to hydrate or render it. Scroll state goes out through the PropertySynchronizer as a
 * percentage and comes back through setPropertyValue, and clear stores the first visible position
 * in the static savedPositions map keyed by id.
 */
package app.crop;

import app.core.EventStringBuilder;
import app.device.DeviceInfo;
import app.device.JsonUtil;
import app.device.MainThreadExecutor;
import app.properties.PropertySynchronizer;
import app.sync.Syncable;
import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import element.Element;
import action.ActionResult;
import ui.scroll.ScrollLockRecyclerView;
import item.ItemContainer;
import item.ItemMarginView;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RecyclerContainer extends ShadowLayout implements Syncable {
    public GatedFlexLayoutManager flexLayoutManager;
    public ScrollLockRecyclerView recyclerView;
    /**
     * Created by SetupRunnable and set to null by clear's teardown; reload and onShow dereference
     * it, so they need setup to have run.
     */
    public ItemAdapter adapter;
    public SnapScroller smoothScroller;
    public PropertySynchronizer syncable = null;
    /**
     * Static, so positions outlive instances: keyed by proxy id, written by clear and by bind the
     * first time it sees an id, and read by bind into defaultPosition.
     */
    public static HashMap<String, Number> savedPositions = new HashMap<>();

    /**
     * Children in insertion order; once reload runs, the adapter shows a filtered, z-sorted copy
     * instead of this list.
     */
    public ArrayList<ShadowLayout> items = new ArrayList<ShadowLayout>();
    /**
     * Pixel margins, computed in bind from data's margin map and the display density, and given to
     * every ItemMarginView that onCreateViewHolder makes.
     */
    public int marginLeft = 0, marginRight = 0, marginBottom = 0, marginTop = 0;

    /* whether the user may scroll the list */
    public boolean userScrollEnabled = true;
    /**
     * Copied from the running totals by ScrollListener; getSynchronizationPercent divides them by
     * the scrollable extent.
     */
    public int scrollOffsetY = 0, scrollOffsetX = 0;
    /**
     * Sums of every dx and dy that ScrollListener has seen since this instance was created; clear
     * does not reset them.
     */
    public int totalDx = 0, totalDy = 0;
    /**
     * Position restored from savedPositions; zero means onReady and updateProperties apply no
     * scroll.
     */
    public int defaultPosition = 0;

    public RecyclerContainer(Context context) {
        super(context);
    }

    @Override
    public final ActionResult bind(final RenderManager manager, final String id, Map properties) {
        // data is read right after this call, and this method never assigns it.
        super.bind(manager, id, properties);
        // A stored position becomes defaultPosition; an id seen for the first time is seeded with
        // 0, which leaves defaultPosition at 0 so no scroll is restored.
        if (savedPositions.get(id) != null) {
            defaultPosition = savedPositions.get(id).intValue();
        } else {
            savedPositions.put(id, 0);
        }

        // Each side is read as an int and then scaled by density, with the fraction dropped by the
        // cast; for example l = 5 at density 2.75 gives 13.75, so marginLeft is 13.
        Map margin = (Map) data.get("margin");
        float densityScale = DeviceInfo.density;
        marginLeft   = (int) (((Number) margin.get("l")).intValue() * densityScale);
        marginRight  = (int) (((Number) margin.get("r")).intValue() * densityScale);
        marginBottom = (int) (((Number) margin.get("b")).intValue() * densityScale);
        marginTop    = (int) (((Number) margin.get("t")).intValue() * densityScale);

        // Setup creates views, so it runs inline when bind is on the main thread and is otherwise
        // posted to this view's queue.
        Runnable setup = new SetupRunnable(this);
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            setup.run();
        } else {
            post(setup);
        }

        return null;
    }

    @Override
    public final void clear() {
        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int pos = 0;

            // Only when isMaintainScroll is true is the first visible position read;
            // findFirstVisibleItemPosition gives -1 when no item is laid out, and that value is
            // stored as is.
            if (data != null && (Boolean) data.get("isMaintainScroll")) {
                if (layoutManager instanceof LinearLayoutManager)
                    pos = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                else if (layoutManager instanceof FlexboxLayoutManager) {
                    FlexboxLayoutManager flexLayoutManager = (FlexboxLayoutManager) layoutManager;
                    pos = flexLayoutManager.findFirstVisibleItemPosition();
                }
            }

            // Stored under proxyId on every clear, so without isMaintainScroll the saved position
            // is overwritten with 0.
            savedPositions.put(proxyId, pos);

            // Teardown touches views, so like setup it runs inline on the main thread or is
            // posted; its null check covers a second queued teardown that runs after the first has
            // already cleared recyclerView.
            Runnable cleanup = new Runnable() {
                @Override
                public final void run() {
                    if (recyclerView == null) {
                        return;
                    }
                    recyclerView.clearOnScrollListeners();
                    adapter = null;
                    recyclerView.setAdapter(null);
                    RecyclerContainer.this.removeView(recyclerView);
                    recyclerView.removeAllViews();
                    recyclerView = null;
                    flexLayoutManager = null;
                }
            };
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                cleanup.run();
            } else {
                post(cleanup);
            }
        }
        // Children are cleared at once, while the list teardown may still be queued; items is
        // emptied in place, so an adapter still holding this same list sees it empty as well.
        for (ShadowLayout item : items) {
            item.clear();
        }
        items.clear();
        super.unload();
    }

    /**
     * LinearSmoothScroller whose single snap preference serves both axes and whose scroll time is
     * the fixed duration, whatever the distance.
     */
    public final class SnapScroller extends LinearSmoothScroller {
        /**
         * -1 is LinearSmoothScroller.SNAP_TO_START, which lines up the target's start with the
         * list's start.
         */
        public int snapPreference = -1;
        /**
         * Milliseconds returned for both deceleration and scrolling time.
         */
        public int duration = 400;

        public SnapScroller(Context context) {
            super(context);
        }

        @Override
        public final int getHorizontalSnapPreference() {
            return getVerticalSnapPreference();
        }

        @Override
        public final int getVerticalSnapPreference() {
            return snapPreference;
        }

        @Override
        public final int calculateTimeForDeceleration(int dx) {
            return duration;
        }

        @Override
        public final int calculateTimeForScrolling(int dx) {
            return duration;
        }

        @Override
        public final int calculateDtToFit(int start, int end, int viewStart, int viewEnd, int snapPreference) {
            // Lines up the view's midpoint with the container's midpoint. For example, view
            // 100..300 in container 0..1000 gives 500 - 200 = 300.
            if (snapPreference == 1234) // center snap
                return (((end - start) / 2) + start) - ((viewEnd - viewStart) / 2 + viewStart);
            // Any other preference keeps the base start, end or nearest-edge alignment.
            return super.calculateDtToFit(start, end, viewStart, viewEnd, snapPreference);
        }
    }

    @Override
    public PropertySynchronizer getSyncable() {
        // Created on first use and reused afterwards, so every caller shares one synchronizer.
        if(syncable == null)
            syncable = new PropertySynchronizer(this);
        return syncable;
    }

    @Override
    public final boolean sendSynchronizationStatus(boolean animated, boolean immediate) {
        PropertySynchronizer sync = getSyncable();
        // Reports only when a scroll flag is registered and the list has a scroll range; the
        // result is propagateValue's, and false in every other case.
        if (sync.propertyFlags.size() > 0 && sync.propertyFlags.get("scroll") != null) {
            float fValue = getSynchronizationPercent();
            if (fValue != -1) {
                return getSyncable().propagateValue("scroll", fValue, animated, immediate);
            }
        }

        return false;
    }

    /**
     * Gives scroll position as a percentage of the scrollable extent on the list's axis, or -1
     * when both ranges are zero. For example, vertical range 3000, height 1000 and scrollOffsetY
     * 500 give 500 * 100 / 2000 = 25.
     */
    private float getSynchronizationPercent() {
        int horizontalRange = recyclerView.computeHorizontalScrollRange();
        int verticalRange = recyclerView.computeVerticalScrollRange();

        if(horizontalRange == 0 && verticalRange == 0)
            return -1;
        int width = getWidth();
        int height = getHeight();

        if (isHorizontal()) {
            return (float) (scrollOffsetX * 100) / (horizontalRange - width);
        } else {
            return (float) (scrollOffsetY * 100) / (verticalRange - height);
        }
    }

    @Override
    public final void setPropertyValue(String key, float percent, boolean animated) {
        // busy stays set until ScrollListener sees the list become idle.
        getSyncable().busy = true;
        int width, height, itemsSize = -1;

        // Only the scroll key moves the list; any other key leaves itemsSize at -1, so nothing
        // happens beyond setting busy.
        if(key.equals("scroll")) {
            width = recyclerView.computeHorizontalScrollRange();
            height = recyclerView.computeVerticalScrollRange();
            if (isHorizontal()) {
                if (transform == null) {
                    width = ((Number) ((Map) data.get("constraint")).get("width")).intValue();
                } else {
                    width = ((Number) transform.get("width")).intValue();
                }
            } else {
                if (transform == null) {
                    height = ((Number) ((Map) data.get("constraint")).get("height")).intValue();
                } else {
                    height = ((Number) transform.get("height")).intValue();
                }
            }

            // The percentage maps onto an item index: with 11 items, 50 gives round(10 * 50 / 100)
            // = 5 and 100 gives the last index, 10.
            itemsSize = adapter.getItemCount();
            itemsSize = Math.round((itemsSize - 1) * percent / 100);
        }

        if (itemsSize != -1) {
            // smoothScrollToPosition runs when readyToDraw is set and animated is false; every
            // other combination jumps with scrollToPosition.
            if(readyToDraw && !animated) {
                recyclerView.smoothScrollToPosition(itemsSize);
            } else {
                recyclerView.scrollToPosition(itemsSize);
            }
        }
    }

    @Override
    public final void updateProperties(Map properties) {
        super.updateProperties(properties);

        // A non-zero saved position is reapplied after each property update; setDefaultPosition
        // ignores it until the view is ready and the list exists.
        if(defaultPosition != 0)
            setDefaultPosition(defaultPosition);
    }

    @Override
    public final void unload() {
        super.unload();
    }

    @Override
    public final Boolean isAnimatable() {
        return false;
    }

    /**
     * Without wrap, direction 0 is horizontal; wrap flips the low bit, so direction 1 with wrap
     * gives 1 ^ 1 = 0, horizontal, and direction 0 with wrap gives 1, vertical.
     */
    public final boolean isHorizontal() {
        int direction = ((Number) data.get("direction")).intValue();
        boolean wrap = (Boolean) data.get("wrap");
        return (wrap ? direction ^ 1 : direction) == 0;
    }

    /**
     * Matches when the element's grandparent is one of the RecyclerView's current children,
     * meaning it sits in the margin view of an attached ItemContainer; items in recycled or
     * detached holders give false.
     */
    @Override
    public final boolean containsChild(Element element) {
        if (element instanceof ShadowLayout) {
            android.view.ViewParent parent = ((ShadowLayout) element).getParent();
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                if (parent != null && recyclerView.getChildAt(i) == parent.getParent())
                    return true;
            }
        }
        return false;
    }

    @Override
    public void addChildAt(ShadowLayout child, int index) {
        // Before the first reload this is the same list the adapter holds, so adding here
        // also changes the adapter's data.
        items.add(child);
    }

    @Override
    public void removeChildView(ShadowLayout view) {
        // Only the list changes and nothing notifies the adapter, so the screen changes on the
        // next reload.
        items.remove(view);
    }

    public final void refresh(final Number duration) {
        // For example, duration 0.3 gives 300/6 = 50 for add and remove, and 100 for move and change.
        long durationInNs = (long)(duration.floatValue() * 1000) / 6;
        // Needs the list to be built and to have an item animator; the durations then apply to the
        // diff that reload dispatches.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        animator.setAddDuration(durationInNs);
        animator.setRemoveDuration(durationInNs);
        animator.setMoveDuration(durationInNs * 2);
        animator.setChangeDuration(durationInNs * 2);
        reload();

    }

    /**
     * Copies items, drops views whose includeInLayout is false and sorts the rest on the calling
     * thread; the diff against the adapter's current list and the swap run through
     * MainThreadExecutor.
     */
    public final void reload() {
        final ArrayList<ShadowLayout> sorted = new ArrayList<ShadowLayout>(items);
        Iterator<ShadowLayout> iterator = sorted.iterator();
        while (iterator.hasNext()) {
            ShadowLayout view = iterator.next();
            if(!view.getIncludeInLayout()) {
                iterator.remove();
            }
        }
        // Collections.sort is stable, so children with equal z-index keep their insertion order.
        Collections.sort(sorted, new ZIndexComparator());

        MainThreadExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                // Old and new lists are compared by proxy id; adapter.items is replaced before
                // dispatch so the binds that follow the notifications read the new list.
                ItemAdapter.ItemDiffCallback callback = adapter.new ItemDiffCallback(adapter.items, sorted);
                DiffUtil.DiffResult result = DiffUtil.calculateDiff(callback);
                adapter.items = sorted;
                result.dispatchUpdatesTo(adapter);
            };
        });
    }

    /**
     * The argument is a Boolean, so null throws when it is unboxed into the field.
     */
    public void setIsUserScroll(Boolean isScroll) {
        userScrollEnabled = isScroll;
    }

    /**
     * Ignored before the view is ready to draw or before setup has built the list; onReady and
     * updateProperties call it again later.
     */
    public void setDefaultPosition(int position) {
        if (readyToDraw && recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * Adapter over ShadowLayout children; each holder is an ItemContainer whose first child is an
     * ItemMarginView, and the bound item is moved into that view.
     */
    public final class ItemAdapter extends RecyclerView.Adapter {
        /**
         * Starts as the container's own items list; reload replaces it with a filtered, sorted
         * copy.
         */
        public ArrayList<ShadowLayout> items;

        public ItemAdapter(ArrayList<ShadowLayout> list) {
            super();
            items = list;
        }

        /**
         * item records which child is bound, so onViewRecycled can unload it and release the
         * reference.
         */
        public final class ItemHolder extends RecyclerView.ViewHolder {
            public ShadowLayout item;

            public ItemHolder(ItemContainer itemContainer) {
                super(itemContainer);
                item = null;
            }
        }

        /**
         * Both checks compare proxy ids only, so DiffUtil reports inserts, removals and moves but
         * never a content change; a null list counts as empty.
         */
        public final class ItemDiffCallback extends DiffUtil.Callback {
            public ArrayList<ShadowLayout> oldItems, newItems;

            public ItemDiffCallback(ArrayList<ShadowLayout> oldItems, ArrayList<ShadowLayout> newItems) {
                this.oldItems = oldItems;
                this.newItems = newItems;
            }

            @Override
            public final int getOldListSize() {
                return oldItems == null ? 0 : oldItems.size();
            }
            @Override
            public final int getNewListSize() {
                return newItems == null ? 0 : newItems.size();
            }
            @Override
            public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return oldItems.get(oldItemPosition).getProxyId().equals(newItems.get(newItemPosition).getProxyId());
            }

            @Override
            public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return oldItems.get(oldItemPosition).getProxyId().equals(newItems.get(newItemPosition).getProxyId());
            }
        };

        @Override
        public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((ItemHolder)holder).item = items.get(position);
            // Flexbox children get a shrink of 0, so a flex line never squeezes an item below its
            // own size.
            ViewGroup.LayoutParams lp = ((ItemHolder) holder).itemView.getLayoutParams();
            if(lp instanceof FlexboxLayoutManager.LayoutParams) {
                FlexboxLayoutManager.LayoutParams flexboxLp = (FlexboxLayoutManager.LayoutParams) lp;
                flexboxLp.setFlexShrink(0.0f);
                ((ItemHolder) holder).itemView.setLayoutParams(flexboxLp);
            }

            // A view can have only one parent, so the item is detached from its previous holder or
            // host before it is added to this holder's margin box.
            ViewParent parent = ((ItemHolder)holder).item.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(((ItemHolder)holder).item);
            }
            ViewGroup marginBox = ((ViewGroup)((ViewGroup)((ItemHolder)holder).itemView).getChildAt(0));
            marginBox.addView(((ItemHolder)holder).item);

            // The rendererAllocated call naming this container and the item is built once and used
            // in two ways below.
            String rendererScript = EventStringBuilder.appendAndBuild(new StringBuilder().append("window.core.triggerFunction('")
                    .append(proxyId).append("', 'rendererAllocated', ['"), ((ItemHolder)holder).item.proxyId, "'])");
            // A proxy item is hydrated only once: isReserved blocks later binds, and the hydrate
            // call carries rendererScript, quoted, as its last argument.
            if(((ItemHolder)holder).item.proxy && !((ItemHolder)holder).item.isReserved) {
                ShadowLayout item = ((ItemHolder)holder).item;
                RenderManager itemManager = item.manager;
                String hydrateScript = new StringBuilder("window.core.triggerFunction('").append(item.proxyId)
                        .append("', 'hydrate', undefined, ").append(JsonUtil.quote(rendererScript)).append(")").toString();
                ((UnitManager) itemManager).evaluateScript(hydrateScript, null);
                item.isReserved = Boolean.TRUE;
            }

            // Items not yet drawn are shown; non-proxy items also get rendererScript evaluated
            // through this container's manager, while proxy items receive it only through the
            // hydrate call.
            if (((ItemHolder)holder).item.readyToDraw == false) {
                ((ItemHolder)holder).item.onShow();
                if (((ItemHolder)holder).item.proxy == false) {
                    ((UnitManager) manager).evaluateScript(rendererScript, null);
                }
            }
        }

        @NonNull
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ItemContainer itemContainer = new ItemContainer(RecyclerContainer.this);
            // Without wrap, each cell fills the cross axis: -1 is MATCH_PARENT, used as height for
            // a horizontal list and width for a vertical one, while the other dimension stays
            // WRAP_CONTENT.
            if (!((Boolean)data.get("wrap"))) {
                ViewGroup.LayoutParams lp = itemContainer.getLayoutParams();
                if (null == lp) {
                    lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                if (isHorizontal()) {
                    lp.height = -1;
                } else {
                    lp.width = -1;
                }
                itemContainer.setLayoutParams(lp);
            }
            // margin
            View marginView = new ItemMarginView(itemContainer.getContext(), marginLeft, marginTop, marginRight, marginBottom);
            // -2 is WRAP_CONTENT; the gravity centres the margin view across the scroll direction.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
            marginView.setLayoutParams(params);
            params.gravity = isHorizontal() ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL;
            // As the cell's first child, this view is the one that onBindViewHolder and
            // onViewRecycled fetch with getChildAt(0).
            itemContainer.addView(marginView);
            return new ItemHolder(itemContainer);
        }

        @Override
        public final void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            // A drawn item is unloaded only if it is detached or still in this holder's margin
            // box; if another holder has already taken it, it is left alone. The box is then
            // emptied and the holder drops the item.
            ViewGroup marginBox = ((ViewGroup)((ViewGroup)((ItemHolder)holder).itemView).getChildAt(0));
            if(((ItemHolder)holder).item != null && ((ItemHolder)holder).item.readyToDraw) {
                ViewParent parent = ((ItemHolder) holder).item.getParent();
                if(parent == null || parent == marginBox) {
                    ((ItemHolder) holder).item.unload();
                }
            }
            marginBox.removeAllViews();
            ((ItemHolder)holder).item = null;
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }
    }

    @Override
    public final void onReady() {
        if (defaultPosition != 0)
            setDefaultPosition(defaultPosition);
    }

    @Override
    public final void onShow() {
        super.onShow();
        reload();
        // Runs after reload queues its diff, so a full rebind follows it.
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                // The full rebind also rebinds holders that the diff left in place.
                adapter.notifyDataSetChanged();
            }
        });
    }
}
