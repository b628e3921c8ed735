/*
 * Shows named stacks as pages of a horizontal or a vertical ViewPager, chosen by the constructor's
 * orientation. bind creates and registers a ChildContainerWidget for each stack name. The adapters
 * attach these widgets on demand and tell the script side through window.core.triggerFunction
 * ('createStack', 'clearStack'). A page selection updates layerIndex and currentIndex, fires
 * 'beforeLayerChange' and a MARKER event, and syncs the position as a 0 to 100 'states' value.
 * setPropertyValue maps such a value back to a page. Until the widget is shown (readyToDraw
 * false), index requests are only stored, and onShow or updateProperties applies them later.
 */
package app.crop;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import action.ActionResult;
import app.properties.PropertySynchronizer;
import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import element.Element;
import app.sync.Syncable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class StackPagerView extends ChildContainerWidget implements Syncable {
    /**
     * Created on first use by getSyncable. Read it through that method, not directly.
     */
    public PropertySynchronizer syncable = null;

    /**
     * Stack names in page order. Each position is also used as the index into stacksOrder and into
     * the adapters.
     */
    public ArrayList<String> stackIds = new ArrayList<>();
    public HorizontalPager horizontalPager = null;
    public VerticalPager verticalPager = null;
    /**
     * Page that the widget reports. Before render, it holds the requested index that is still to
     * be applied.
     */
    public int currentIndex = 0;
    /**
     * Last ViewPager scroll state seen by the horizontal listener, where 0 is idle.
     */
    public int scrollState = 0;
    /**
     * Last page reported by a page-selected callback. It is compared so that repeated selections
     * of the same page send nothing.
     */
    public int layerIndex = 0;
    /**
     * Layer index last sent with 'afterLayerChange'. unload sets it to -1 so the next
     * settle reports again, even for layer 0.
     */
    public int lastAfterLayerIndex = 0;

    /**
     * Builds the pager at once on the main thread, otherwise posts the build. Until the posted
     * build runs, both pager fields are null.
     */
    public StackPagerView(Context context, int orientation) {
        super(context);
        isContainer = true;

        Runnable loadWebView = new Runnable() {
            public void run() {
                // Only 1 selects the vertical pager. Any other value gives the horizontal one.
                if (orientation != 1) {
                    horizontalPager = new HorizontalPager(StackPagerView.this);
                    horizontalPager.setAdapter(new HorizontalStackAdapter());
                    addView(horizontalPager);
                } else {
                    verticalPager = new VerticalPager(StackPagerView.this);
                    verticalPager.setAdapter(new VerticalStackAdapter());
                    addView(verticalPager);
                }

                addEventListener("forceGestureDetection", null);
            }
        };

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            loadWebView.run();
        } else {
            post(loadWebView);
        }
    }

    @Override
    public final boolean sendSynchronizationStatus(boolean triggerAction, boolean precise) {
        // Maps the page to a percentage: 5 stacks at index 2 give 2*100/4 = 50. With one stack or
        // none, nothing is sent and false is returned, which also avoids dividing by zero.
        int size = ((ArrayList) data.get("stacks")).size();

        return size > 1 && getSyncable().propagateValue("states", (float)(currentIndex * 100) / (size - 1), triggerAction, precise);
    }

    @Override
    public final void unload() {
        // Unloads only the pager children that are ShadowLayouts and already drawn. It then resets
        // the scroll and layer trackers, so the next page change is reported as new.
        Runnable _unloadChildren = new Runnable() {
            @Override
            public void run() {
                ViewGroup p = horizontalPager;
                // Assumes one of the pagers exists, since the constructor always creates one.
                if (p == null)
                    p = verticalPager;
                int count = p.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = p.getChildAt(i);
                    if (child instanceof ShadowLayout) {
                        ShadowLayout element = (ShadowLayout)child;
                        if (element.readyToDraw)
                            element.unload();
                    }
                }

                readyToDraw = false;
                scrollState = 0;
                layerIndex = 0;
                lastAfterLayerIndex = -1;
            }
        };

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            _unloadChildren.run();
        } else {
            post(_unloadChildren);
        }
    }

    @Override
    public final void updateProperties(Map states) {
        super.updateProperties(states);
        // A stored index is re-applied by zeroing currentIndex first, so setIndex sees a change.
        // For example, a stored 3 becomes 0 and then setCurrentItem(3), and the page listener
        // later sets it back to 3. For index 0, only the marker and sync are sent.
        if (readyToDraw) {
            int index = currentIndex;
            if (index != 0) {
                currentIndex = 0;
                setDefaultIndex(index);
            } else {
                triggerMarker(index);
            }
        }
    }

    @Override
    public final ActionResult bind(RenderManager renderManager, String proxyId, Map params) {
        super.bind(renderManager, proxyId, params);
        // Every name in params.stacks gets a widget and is appended to stackIds in list order.
        // Notifying the adapter makes the pager pick up the new page count.
        ArrayList<String> names = (ArrayList<String>)params.get("stacks");

        for (String name: names) {
            createStack(name);
            stackIds.add(name);
        }

        if (horizontalPager != null) {
            androidx.viewpager.widget.PagerAdapter adapter = horizontalPager.getAdapter();
            adapter.notifyDataSetChanged();
        } else
            verticalPager.getAdapter().notifyDataSetChanged();

        return null;
    }

    /**
     * Page adapter for the vertical pager. Removed pages are unloaded and cleared on the script
     * side the same way as in the horizontal adapter.
     */
    public final class VerticalStackAdapter extends androidx.viewpager.widget.PagerAdapter {
        @Override
        public final int getCount() {
            return stackIds.size();
        }

        /** Pages are made as the horizontal adapter makes them. */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            return new HorizontalStackAdapter().instantiateItem(container, position);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The stack is looked up by its position in stackIds. The script gets the id from
            // stacksMapping, and clearStack is sent even when no widget is registered.
            String stackName = stackIds.get(position);
            ChildContainerWidget childContainerWidget = (ChildContainerWidget)((UnitManager)manager).getUnit(stackName);
            if (childContainerWidget != null) {
                childContainerWidget.unload();
                ViewRemoveRunnable task = new ViewRemoveRunnable(container, childContainerWidget);
                // The view is removed at once on the main thread, otherwise the removal is posted
                // to the container.
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    task.run();
                } else {
                    container.post(task);
                }
            }

            String id = (String)((Map)data.get("stacksMapping")).get(stackName);
            String script = "window.core.triggerFunction('" + proxyId + "', 'clearStack', ['" + id + "'])";
            ((UnitManager)manager).evaluateScript(script, null);
        }
    }

    public final class HorizontalStackAdapter extends androidx.viewpager.widget.PagerAdapter {
        @Override
        public final int getCount() {
            return stackIds.size();
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            String stackName = stackIds.get(position);
            // A registered widget is reused. Only when none is found is a new one built and
            // 'createStack' sent to the script.
            ChildContainerWidget childContainerWidget = (ChildContainerWidget)((UnitManager)manager).getUnit(stackName);
            if (childContainerWidget == null) {
                childContainerWidget = createStack(stackName);

                String id = (String)((Map)data.get("stacksMapping")).get(stackName);
                String script = "window.core.triggerFunction('" + proxyId + "', 'createStack', ['" + id + "'])";
                ((UnitManager)manager).evaluateScript(script, null);
            }

            if (childContainerWidget.getParent() != null) {
                // if parent exist, remove to update is positing in parent.
                ((ViewGroup) childContainerWidget.getParent()).removeView(childContainerWidget);
            }
            // The widget itself is the page key. Attaching it here is what puts the page into the
            // pager.
            container.addView(childContainerWidget);

            // A widget that is not drawn yet gets an initial property pass with null states.
            if (!childContainerWidget.readyToDraw)
                childContainerWidget.updateProperties(null);

            // Pages are shown right away only once this pager widget has been shown itself.
            if (readyToDraw)
                childContainerWidget.onShow();

            // The page key is the view itself, which isViewFromObject compares by identity.
            return childContainerWidget;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Unloads and detaches the page's widget and then tells the script to clear the stack.
            // The removal is posted when it runs off the main thread.
            String stackName = stackIds.get(position);
            ChildContainerWidget childContainerWidget = (ChildContainerWidget)((UnitManager)manager).getUnit(stackName);
            if (childContainerWidget != null) {
                childContainerWidget.unload();
                RemoveViewTask task = new RemoveViewTask(container, childContainerWidget);
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    task.run();
                } else {
                    container.post(task);
                }
            }

            String id = (String)((Map)data.get("stacksMapping")).get(stackName);
            String script = "window.core.triggerFunction('" + proxyId + "', 'clearStack', ['" + id + "'])";
            ((UnitManager)manager).evaluateScript(script, null);
        }

        @Override
        public final boolean isViewFromObject(View p_view, Object p_object) {
            return (p_view == p_object);
        }
    }

    public final ChildContainerWidget createStack(String stackName) {
        // The child's flat_child_ids are found in two steps: the stack name maps to an id through
        // stacksMapping, and the id maps to the list in stacksFlatChildIds.
        Map containerData = new HashMap();

        Object stackId = ((Map)data.get("stacksMapping")).get(stackName);
        containerData.put("flat_child_ids", ((Map)data.get("stacksFlatChildIds")).get(stackId));
        // A new widget is built on every call and registered under the stack name, which replaces
        // any earlier registration for that name.
        ChildContainerWidget childContainerWidget = new ChildContainerWidget(getContext());
        childContainerWidget.bind(manager, stackName, containerData);
        ((UnitManager)manager).registerView(childContainerWidget, stackName);
        return childContainerWidget;
    }

    /**
     * ViewPager turned on its side: touches are fed to it with swapped axes and pages are moved
     * into a vertical stack. Its touch handling decides whether a drag belongs to the pager or to
     * the ancestors.
     */
    public final class VerticalPager extends androidx.viewpager.widget.ViewPager {
        public ShadowLayout stackView = null;
        /**
         * Set by setIsUserScroll. Together with userInteraction, it gates all swiping.
         */
        public boolean allowSwipe = true;
        public boolean userInteraction = true;
        /**
         * Becomes true once a drag runs mostly along the pager's axis. It stays true for the rest
         * of the gesture until UP or an edge drag.
         */
        public boolean intercepting = false;
        /**
         * Set on UP and cleared after 500 ms, which keeps ancestors from intercepting for that
         * time.
         */
        public boolean swipeLocked = false;
        public float downX = 0;
        public float downY = 0;
        public long lastTouchTime = System.currentTimeMillis();

        public VerticalPager(StackPagerView stackPagerView) {
            super(stackPagerView.getContext());
            stackView = stackPagerView;
            setOverScrollMode(View.OVER_SCROLL_NEVER);
            setOnPageChangeListener(new VerticalPageChangeListener());
            // Pages are stacked top to bottom: each page is moved back under the pager and down by
            // its offset, and touches reach the pager with their axes swapped.
            setPageTransformer(true, new PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    page.setTranslationX(page.getWidth() * -position);
                    page.setTranslationY(page.getHeight() * position);
                }
            });
        }

        public final MotionEvent swapped(MotionEvent ev) {
            // Maps y to x and x to y, each scaled by the view's size. A 1000x2000 view maps (250,
            // 1000) to (500, 500). Before layout, the copy keeps its original coordinates.
            MotionEvent copy = MotionEvent.obtain(ev);
            if (getWidth() > 0 && getHeight() > 0)
                copy.setLocation(ev.getY() / getHeight() * getWidth(), ev.getX() / getWidth() * getHeight());
            return copy;
        }

        @Override
        public final boolean onInterceptTouchEvent(MotionEvent ev) {
            // Runs the tracking logic of onTouchEvent first, so the gesture origin and lock are
            // kept up to date even for events the pager does not take.
            this.onTouchEvent(ev);
            return (allowSwipe && userInteraction) && super.onInterceptTouchEvent(swapped(ev));
        }

        @Override
        public final boolean onTouchEvent(MotionEvent ev) {
            // With swiping off, ancestors may intercept again and the event goes only to the
            // widget's own gesture handling.
            if (!(allowSwipe && userInteraction)) {
                stackView.requestDisallowInterceptTouchEvent(false);
                stackView.onTouchEvent(ev);
                return false;
            }

            // The axis is decided once per gesture. A down at (100,100) and a move to (110,160)
            // give 60 > 10, so the pager takes the gesture.
            if (!intercepting) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = ev.getX();
                    downY = ev.getY();
                    intercepting = false;
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    intercepting = (Math.abs(ev.getY() - downY) > Math.abs(ev.getX() - downX));
                } else {
                    intercepting = false;
                }
            }

            if (swipeLocked && System.currentTimeMillis() - lastTouchTime > 500) {
                swipeLocked = false;
            }

            // At the first page while dragging down, or at the last page while dragging up, the
            // pager cannot move. Ownership and the lock are released so an ancestor can take the
            // drag.
            if (ev.getAction() != MotionEvent.ACTION_DOWN &&
                    ((getCurrentItem() == 0 && downY < ev.getY()) ||
                            (getCurrentItem() == stackIds.size() - 1 && ev.getY() < downY))) {
                intercepting = false;
                swipeLocked = false;
            }

            if (ev.getAction() == MotionEvent.ACTION_UP) {
                swipeLocked = true;
                lastTouchTime = System.currentTimeMillis();
                intercepting = false;
            }

            // Ancestors of the stack view are kept from intercepting while the pager owns the
            // gesture or the lock holds. The widget still sees every event for its own gesture
            // detection.
            stackView.requestDisallowInterceptTouchEvent(intercepting || swipeLocked);
            stackView.onTouchEvent(ev);
            return super.onTouchEvent(swapped(ev));
        }

        public final class VerticalPageChangeListener implements androidx.viewpager.widget.ViewPager.OnPageChangeListener {
            @Override
            public final void onPageScrollStateChanged(int state) {}

            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            /**
             * Scroll-state changes are ignored in this listener, so only the horizontal pager
             * sends 'afterLayerChange'.
             */
            @Override
            public final void onPageSelected(int page) {
                // Only a new page is reported: 'beforeLayerChange' is sent first, then
                // currentIndex follows, and the MARKER event and sync go out.
                if (layerIndex != page) {
                    layerIndex = page;

                    String script = "window.core.triggerFunction('" + proxyId + "', 'beforeLayerChange', ['" + page + "'])";
                    ((UnitManager) manager).evaluateScript(script, null);

                    currentIndex = layerIndex;
                    triggerMarker(currentIndex);
                }
            }
        }
    }

    /**
     * Same ownership and lock rules as the vertical pager, with X as the pager axis and no
     * coordinate swap.
     */
    public final class HorizontalPager extends androidx.viewpager.widget.ViewPager {
        public ShadowLayout stackView = null;
        public boolean allowSwipe = true;
        public boolean userInteraction = true;
        public boolean intercepting = false;
        public boolean swipeLocked = false;
        public float downX = 0;
        public float downY = 0;
        public long lastTouchTime = System.currentTimeMillis();

        public HorizontalPager(StackPagerView stackPagerView) {
            super(stackPagerView.getContext());
            stackView = stackPagerView;
            setOverScrollMode(View.OVER_SCROLL_NEVER);
            HorizontalPageChangeListener listener = new HorizontalPageChangeListener();
            // register the listener in the pager's listener list
            addOnPageChangeListener(listener);
        }

        @Override
        public final boolean onInterceptTouchEvent(MotionEvent ev) {
            this.onTouchEvent(ev);
            return (allowSwipe && userInteraction) && super.onInterceptTouchEvent(ev);
        }

        @Override
        public final boolean onTouchEvent(MotionEvent ev) {
            if (!(allowSwipe && userInteraction)) {
                stackView.requestDisallowInterceptTouchEvent(false);
                stackView.onTouchEvent(ev);
                return false;
            }

            if (!intercepting) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = ev.getX();
                    downY = ev.getY();
                    intercepting = false;
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    // The horizontal distance has to exceed the vertical one for the pager to take
                    // the gesture.
                    intercepting = (Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY));
                } else {
                    intercepting = false;
                }
            }

            if (swipeLocked && System.currentTimeMillis() - lastTouchTime > 500) {
                swipeLocked = false;
            }

            // At the first page a rightward drag, or at the last page a leftward drag, cannot move
            // the pager, so the drag is released to ancestors.
            if (ev.getAction() != MotionEvent.ACTION_DOWN && ((getCurrentItem() == 0 && downX < ev.getX()) || (getCurrentItem() == stackIds.size() - 1 && ev.getX() < downX))) {
                intercepting = false;
                swipeLocked = false;
            }

            if (ev.getAction() == MotionEvent.ACTION_UP) {
                swipeLocked = true;
                lastTouchTime = System.currentTimeMillis();
                intercepting = false;
            }

            stackView.requestDisallowInterceptTouchEvent(intercepting || swipeLocked);
            stackView.onTouchEvent(ev);
            return super.onTouchEvent(ev);
        }

        public final class HorizontalPageChangeListener implements androidx.viewpager.widget.ViewPager.OnPageChangeListener {
            @Override
            public final void onPageScrollStateChanged(int state) {
                // Reacts only to real transitions. Selecting page 2 by swiping gives dragging,
                // then settling, then idle (0), which sends 'afterLayerChange' with 2 once.
                if (scrollState != state) {
                    // 'afterLayerChange' fires when scrolling returns to state 0, at most once per
                    // layer, until unload resets the tracker.
                    if (state == 0 && lastAfterLayerIndex != layerIndex) {
                        String script = "window.core.triggerFunction('" + proxyId + "', 'afterLayerChange', ['" + layerIndex + "'])";
                        ((UnitManager) manager).evaluateScript(script, null);
                        lastAfterLayerIndex = layerIndex;
                    }
                    scrollState = state;
                }
            }

            @Override
            public final void onPageSelected(int page) {
                if (layerIndex != page) {
                    layerIndex = page;

                    String script = "window.core.triggerFunction('" + proxyId + "', 'beforeLayerChange', ['" + page + "'])";
                    ((UnitManager) manager).evaluateScript(script, null);

                    currentIndex = layerIndex;
                    triggerMarker(currentIndex);
                }
            }

            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        }
    }

    @Override
    public PropertySynchronizer getSyncable() {
        // The synchronizer is created on first use and then reused.
        if (syncable == null) {
            syncable = new PropertySynchronizer(this);
        }
        return syncable;
    }

    @Override
    public final void onShow() {
        // Pager children that are unallocated Elements are allocated together. Pages built later
        // are covered by readyToDraw in d().
        ViewGroup pager = horizontalPager == null ? verticalPager : horizontalPager;
        // The requested index is read before allocation, because the re-apply step below zeroes
        // currentIndex.
        int defaultIndex = currentIndex;
        ArrayList pendingChildren = new ArrayList<>();
        for (int i = 0, n = pager.getChildCount(); i < n; i++) {
            View child = pager.getChildAt(i);
            if (child instanceof Element) {
                Element element = (Element) child;
                if (!element.isRendered())
                    pendingChildren.add(element.allocate(updateMode));
            }
        }

        startChildAllocation(pendingChildren);
        readyToDraw = true;

        // An adapter is installed only when its pager has none, so the existing page set is kept
        // otherwise.
        if (horizontalPager != null && horizontalPager.getAdapter() == null) {
            horizontalPager.setAdapter(new HorizontalStackAdapter());
        } else if (verticalPager != null && verticalPager.getAdapter() == null) {
            verticalPager.setAdapter(new VerticalStackAdapter());
        }

        // Same index re-apply as updateProperties, but only once rendered.
        if (readyToDraw) {
            if (currentIndex != 0) {
                currentIndex = 0;
                // setIndex now sees readyToDraw and scrolls without animation. currentIndex is set
                // again by the page listener.
                setDefaultIndex(defaultIndex);
            } else {
                triggerMarker(currentIndex);
            }
        }
    }

    @Override
    public final void setPropertyValue(String name, float value, boolean precise) {
        // Marks the synchronizer busy before any page change that this value may cause.
        getSyncable().busy = true;

        int size = ((ArrayList)data.get("stacks")).size();
        // Clamps the value to 0..100 and scales it to a page. With 5 stacks, 60 gives round(2.4) =
        // 2, and 130 gives 4. With no stacks, the negative result is floored at 0.
        int index = Math.max(Math.round(Math.max(Math.min(value, 100), 0) * (size - 1) / 100f), 0);

        if (currentIndex != index) {
            setIndex(index, true);
        }
    }

    /**
     * When rendered, this only starts a scroll, and currentIndex follows from the page listener.
     * Before render, the index is stored and applied by onShow or updateProperties.
     */
    public final void setIndex(Number value, boolean smoothScroll) {
        // intValue truncates, so 2.7 asks for page 2.
        int newIndex = value.intValue();
        if (readyToDraw) {
            if (currentIndex != newIndex) {
                // Only the pager that exists is moved.
                if (horizontalPager != null) {
                    horizontalPager.setCurrentItem(newIndex, smoothScroll);
                }

                if (verticalPager != null) {
                    verticalPager.setCurrentItem(newIndex, smoothScroll);
                }
            }
        } else {
            currentIndex = newIndex;
        }
    }

    /**
     * Turns swiping on or off in whichever pager exists. With swiping off, touches go only to the
     * widget's own gesture handling.
     */
    public void setIsUserScroll(Boolean value) {
        value.booleanValue();
        if (horizontalPager != null) {
            horizontalPager.allowSwipe = value;
        }
        if (verticalPager != null) {
            verticalPager.allowSwipe = value;
        }
    }

    @Override
    public void setUserInteraction(Boolean value) {
        // The flag is kept on the widget and also mirrored into the pagers, where it gates
        // swiping.
        super.setUserInteraction(value);
        if (horizontalPager != null) {
            horizontalPager.userInteraction = value;
        }
        if (verticalPager != null) {
            verticalPager.userInteraction = value;
        }
    }

    public final void triggerMarker(int page) {
        // The page is used as an index into stacksOrder, so it has to be inside that list. The
        // marker is followed by a sync that triggers no action.
        String id = (String)((ArrayList)data.get("stacksOrder")).get(page);
        String script = "window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + id + "'])";
        ((UnitManager)manager).evaluateScript(script, null);
        sendSynchronizationStatus(false, false);
    }

    public void setDefaultIndex(Number value) {
        // Default indexes are applied without a scroll animation.
        setIndex(value, false);
    }

    @Override
    public final boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        // Missing events count as not handled. When the widget's own handler declines, the gesture
        // is offered to ShadowLayout ancestors in order from the nearest. The method returns true
        // only when the widget itself handled it.
        if (event1 != null && event2 != null) {
            if (!super.onFling(event1, event2, velocityX, velocityY)) {
                for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                    if (parent instanceof ShadowLayout && ((ShadowLayout) parent).onFling(event1, event2, velocityX, velocityY)) {
                        return false;
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        // Same ancestor fallback as onFling: the method returns true only when this widget handled
        // the tap.
        if (!super.onDoubleTap(event)) {
            for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof ShadowLayout && ((ShadowLayout) parent).onDoubleTap(event)) {
                    return false;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {
        // Same ancestor fallback as onFling, applied to the confirmed single tap.
        if (!super.onSingleTapConfirmed(event)) {
            for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof ShadowLayout && ((ShadowLayout) parent).onSingleTapConfirmed(event)) {
                    return false;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        // Same ancestor fallback as onFling, applied to the tap-up event.
        if (!super.onSingleTapUp(event)) {
            for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof ShadowLayout && ((ShadowLayout) parent).onSingleTapUp(event)) {
                    return false;
                }
            }
            return false;
        }
        return true;
    }
}
