/*
 * A ViewPager whose pages are the worlds of a publication session. The adapter takes the page
 * count and world ids from the session data's "viewFolderIds" list and "worldIds" map and makes
 * one WorldFragment per page. The pager registers a WorldPageListener that reads and writes its
 * index and scroll-state fields, and implements WorldSelector so fragments can read the current
 * world and ask for a refresh. canScroll lets nested scroll views and stack pagers take horizontal
 * swipes first. clear() detaches the listener, the adapter link and the session.
 */
package app.worlds;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.crop.StackPagerView;
import app.publication.PublicationSession;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import element.Element;

import java.util.ArrayList;
import java.util.Map;

import scrollview.ObservableHorizontalScrollView;
import scrollview.ObservableScrollView;

import selection.WorldSelector;

public final class WorldPager extends ViewPager implements WorldSelector {
    public PublicationSession core = null;
    public WorldPageListener pageListener = null;
    public WorldPagerAdapter adapter = null;
    /**
     * Page last reported by onPageSelected; starts at 0.
     */
    public int currentIndex = 0;
    /**
     * Page last activated by the listener's idle handling; -1 means none yet.
     */
    public int pendingIndex = -1;
    /**
     * Last ViewPager scroll state; 0 is idle.
     */
    public int scrollState = 0;
    /**
     * Page last shown from onPageScrolled; -1 means none, so the first scroll callback always
     * shows a page.
     */
    public int loadedIndex = -1;

    public WorldPager(Context context, PublicationSession core) {
        super(context);
        // A view id is needed because the fragments' pages are attached to this pager by its id.
        setId(View.generateViewId());
        this.core = core;
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.pageListener = new WorldPageListener(this);
        addOnPageChangeListener(pageListener);
        // The context must be an AppCompatActivity, or this cast throws ClassCastException.
        this.adapter = new WorldPagerAdapter(((AppCompatActivity)context).getSupportFragmentManager(), this);
        setAdapter(this.adapter);
    }

    public final class WorldPagerAdapter extends FragmentStatePagerAdapter {
        public WorldPager owner = null;

        public WorldPagerAdapter(FragmentManager fragmentManager, WorldPager owner) {
            super(fragmentManager);
            this.owner = owner;
        }

        public final int getCount() {
            // One page per folder id; each folder maps to a list of world ids, whose first entry
            // is the page's world.
            ArrayList<String> folderIds = (ArrayList)core.data.get("viewFolderIds");
            return folderIds.size();
        }

        public final void destroyItem(ViewGroup group, int position, Object object) {
            ArrayList<String> folderIds = (ArrayList)core.data.get("viewFolderIds");
            String world_id = (String)((ArrayList)((Map)core.data.get("worldIds")).get(folderIds.get(position))).get(0);
            Element element = core.manager.getUnit(world_id);
            if((element != null) && (element.isRendered())) {
                // A rendered world is unloaded when the adapter drops its page, so off-screen
                // pages do not stay rendered.
                element.unload();
            }
            // The library then keeps the fragment's saved state at its position and removes it.
            super.destroyItem(group, position, object);
        }

        /**
         * A page's fragment shows the world registered for that position; the pager is its
         * selector.
         */
        @Override
        public final Fragment getItem(int position) {
            WorldFragment fragment = new WorldFragment();
            fragment.viewManager = core.manager;
            fragment.worldId = getWorldId(position);
            // The fragment gets the outer pager, not owner, as its selector; it casts it to View
            // for its Context.
            fragment.worldListener = WorldPager.this;
            return fragment;
        }
    }

    @Override
    public final void refreshCurrentWorld() {
        if(pageListener != null) {
            // Runs the listener's idle handling as if scrolling had just stopped, which unloads a
            // stale active page and loads the current one.
            pageListener.onPageScrollStateChanged(0);
        }
    }

    @Override
    public int getCurrentPosition() {
        return currentIndex;
    }

    @Override
    public void setCurrentPosition(int position) {
        // false jumps without animation; onPageSelected then runs the idle handling when the pager
        // is already idle.
        setCurrentItem(position, false);
    }

    public final String getWorldId(int index) {
        if(core != null && core.data != null) {
            ArrayList<String> folderIds = (ArrayList)core.data.get("viewFolderIds");
            // Example: viewFolderIds ["f1","f2"] and worldIds {"f2": ["w7","w8"]} give "w7" for
            // index 1.
            return (String)((ArrayList)((Map)core.data.get("worldIds")).get(folderIds.get(index))).get(0);
        }
        return null;
    }

    @Override
    public String getCurrentWorldId() {
        return getWorldId(currentIndex);
    }

    @Override
    public boolean canScroll(View view, boolean checkV, int direction, int x, int y) {
        // Children are walked from the last drawn down, and only those under the touch point are
        // asked; a scroll view or stack pager whose swipe or touch flags are off is skipped, so it
        // never blocks paging.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int scrollX = view.getScrollX();
            int scrollY = view.getScrollY();
            for (int count = viewGroup.getChildCount() - 1; count >= 0; count--) {
                View child = viewGroup.getChildAt(count);
                boolean allowedV = true;
                if(child instanceof ObservableHorizontalScrollView) {
                    ObservableHorizontalScrollView scrollView = (ObservableHorizontalScrollView) child;
                    allowedV = scrollView.interceptEnabled && scrollView.touchEnabled;
                } else if(child instanceof ObservableScrollView) {
                    ObservableScrollView scrollView = (ObservableScrollView) child;
                    allowedV = scrollView.interceptEnabled && scrollView.touchEnabled;
                } else if(child instanceof StackPagerView.HorizontalPager) {
                    StackPagerView.HorizontalPager stackPager = (StackPagerView.HorizontalPager) child;
                    allowedV = stackPager.allowSwipe && stackPager.userInteraction;
                } else if(child instanceof StackPagerView.VerticalPager) {
                    StackPagerView.VerticalPager stackPager = (StackPagerView.VerticalPager) child;
                    allowedV = stackPager.allowSwipe && stackPager.userInteraction;
                }
                // The touch point is shifted by this view's scroll, then into the child's frame;
                // for example x 50 with scrollX 100 is 150 here, and 30 in a child whose left is
                // 120.
                if (allowedV && x + scrollX >= child.getLeft() && x + scrollX < child.getRight() && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, true, direction, (x + scrollX) - child.getLeft(), (y + scrollY) - child.getTop())) {
                    return true;
                }
            }
        }
        // checkV false limits the answer to descendants; otherwise the view itself counts if it
        // can scroll against the drag direction's sign.
        return checkV && view.canScrollHorizontally(-direction);
    }

    @Override
    public final void clear() {
        if(pageListener != null) {
            removeOnPageChangeListener(pageListener);
        }

        if(adapter != null) {
            adapter.owner = null;
        }
        adapter = null;
        pageListener = null;

        core = null;
    }
}
