package app.worlds;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.crop.StackPagerView;
import app.publication.PublicationSession;

import d2.b_2;

import element.Element;

import f1.g0_2;
import f1.h0;
import f1.m0_2;
import f1.n0_2;
import f1.o0_2;
import f1.o_2;

import g.j_2;

import java.util.ArrayList;
import java.util.Map;

import scrollview.ObservableHorizontalScrollView;
import scrollview.ObservableScrollView;

import selection.WorldSelector;

/**
 * Pager with one page per entry of core.data "viewFolderIds". A page's world id is the first entry
 * of the "worldIds" list stored for that folder id.
 */
public final class WorldPager extends b_2 implements WorldSelector {
    public PublicationSession core = null;
    public WorldPageListener pageListener = null;
    public WorldPagerAdapter adapter = null;
    public int currentIndex = 0;
    /**
     * pendingIndex is the page last handled when scrolling went idle, and -1 before that.
     * loadedIndex is the last page load() was tried for, and -1 before that.
     */
    public int pendingIndex = -1;
    public int scrollState = 0;
    public int loadedIndex = -1;

    public WorldPager(Context context, PublicationSession core) {
        super(context);
        setId(View.generateViewId());
        this.core = core;
        // 2 is View.OVER_SCROLL_NEVER.
        setOverScrollMode(2);
        this.pageListener = new WorldPageListener(this);
        // The list may not exist yet, so it is created before the listener is added.
        if (n0 == null) {
            n0 = new ArrayList<>();
        }
        n0.add(pageListener);
        // The context must be a j_2, or this cast throws ClassCastException.
        this.adapter = new WorldPagerAdapter(((j_2)context).D(), this);
        setAdapter(this.adapter);
    }

    public final class WorldPagerAdapter extends n0_2 {
        public WorldPager owner = null;

        public WorldPagerAdapter(h0 fragmentManager, WorldPager owner) {
            super(fragmentManager);
            this.owner = owner;
        }

        /**
         * The page count is read from core.data on every call, so changes to "viewFolderIds" show
         * up without a rebuild.
         */
        public final int c() {
            ArrayList<String> folderIds = (ArrayList)core.data.get("viewFolderIds");
            return folderIds.size();
        }

        /**
         * When a page is destroyed, an element that reports isRenderThread is unloaded first. Then
         * the fragment's state is stored at its position and the fragment is removed.
         */
        public final void a(ViewGroup group, int position, Object object) {
            ArrayList<String> folderIds = (ArrayList)core.data.get("viewFolderIds");
            String world_id = (String)((ArrayList)((Map)core.data.get("worldIds")).get(folderIds.get(position))).get(0);
            Element element = core.manager.getUnit(world_id);
            if((element != null) && (element.isRenderThread())) {
                element.unload();
            }
            o_2 baseFragment = (o_2)object;
            if (e == null) {
                g0_2 fragmentManagerCore = this.c;
                fragmentManagerCore.getClass();
                e = new f1.a_2(fragmentManagerCore);
            }
            // Pads the list with nulls so set(position) cannot throw IndexOutOfBoundsException.
            while (this.f.size() <= position) {
                this.f.add(null);
            }
            ArrayList<o_2.g_2> arrayList = this.f;
            // Keep the saved state of an added fragment before it is removed
            o_2.g_2 savedState;
            if (baseFragment.u()) {
                g0_2 fragmentManagerCore = this.c;
                o0_2 store = fragmentManagerCore.c;
                String who = baseFragment.y_2;
                m0_2 stateManager = store.b.get(who);
                // The fragment must be the one registered under its own key. throw null is reached
                // only if i0 returns, and it then raises NullPointerException.
                if (stateManager == null || !stateManager.c.equals(baseFragment)) {
                    fragmentManagerCore.i0(new IllegalStateException("Fragment " + baseFragment + " is not currently in the FragmentManager"));
                    throw null;
                }
                if (stateManager.c.d > -1) {
                    savedState = new o_2.g_2(stateManager.o());
                } else {
                    savedState = null;
                }
            } else {
                savedState = null;
            }
            arrayList.set(position, savedState);
            g.set(position, null);
            e.i(baseFragment);
            // Drops h when it refers to the fragment just removed, so no stale fragment is kept.
            if (baseFragment.equals(h)) {
                h = null;
            }
        }
    }

    /**
     * Replays the idle-state handling for the current page.
     */
    @Override
    public final void refreshCurrentWorld() {
        if(pageListener != null) {
            pageListener.b(0);
        }
    }

    @Override
    public int getCurrentPosition() {
        return currentIndex;
    }

    @Override
    public void setCurrentPosition(int position) {
        O = false;
        v(position, 0, false, false);
    }

    /**
     * Returns null once clear() has nulled core. An index outside "viewFolderIds" throws.
     */
    public final String getWorldId(int index) {
        if(core != null && core.data != null) {
            ArrayList<String> folderIds = (ArrayList)core.data.get("viewFolderIds");
            return (String)((ArrayList)((Map)core.data.get("worldIds")).get(folderIds.get(index))).get(0);
        }
        return null;
    }

    @Override
    public String getCurrentWorldId() {
        return getWorldId(currentIndex);
    }

    /**
     * Returns true if a descendant under (x, y) can scroll horizontally toward -direction.
     * Children are checked topmost first. Scroll containers with scrolling or user scrolling
     * turned off are skipped together with their subtree. The root call passes checkV false, so
     * the pager does not count itself.
     */
    @Override
    public boolean d(int direction, int x, int y, View view, boolean checkV) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int scrollX = view.getScrollX();
            int scrollY = view.getScrollY();
            for (int count = viewGroup.getChildCount() - 1; count >= 0; count--) {
                View child = viewGroup.getChildAt(count);
                boolean allowedV = true;
                if(child instanceof ObservableHorizontalScrollView) {
                    ObservableHorizontalScrollView scrollView = (ObservableHorizontalScrollView) child;
                    allowedV = scrollView.scrollEnabled && scrollView.userScrollEnabled;
                } else if(child instanceof ObservableScrollView) {
                    ObservableScrollView scrollView = (ObservableScrollView) child;
                    allowedV = scrollView.scrollEnabled && scrollView.userScrollEnabled;
                } else if(child instanceof StackPagerView.HorizontalPager) {
                    StackPagerView.HorizontalPager stackPager = (StackPagerView.HorizontalPager) child;
                    allowedV = stackPager.scrollEnabled && stackPager.userScrollEnabled;
                } else if(child instanceof StackPagerView.VerticalPager) {
                    StackPagerView.VerticalPager stackPager = (StackPagerView.VerticalPager) child;
                    allowedV = stackPager.scrollEnabled && stackPager.userScrollEnabled;
                }
                // Adds the parent's scroll offset and subtracts the child's left and top to get
                // the point in child coordinates. For example, x 50, scrollX 100 and left 120 give
                // 30.
                if (allowedV && x + scrollX >= child.getLeft() && x + scrollX < child.getRight() && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && d(direction, (x + scrollX) - child.getLeft(), (y + scrollY) - child.getTop(), child, true)) {
                    return true;
                }
            }
        }
        return checkV && view.canScrollHorizontally(-direction);
    }

    /**
     * Detaches the listener and adapter from this pager. Nulling core makes getWorldId return null
     * and stops deferred WORLD_LOADED callbacks.
     */
    @Override
    public final void clear() {
        if(pageListener != null) {
            if (n0 != null) {
                n0.remove(pageListener);
            }
        }

        if(adapter != null) {
            adapter.owner = null;
        }
        adapter = null;
        pageListener = null;

        core = null;
    }
}
