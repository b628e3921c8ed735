/*
 * Drives the world lifecycle from ViewPager callbacks, sharing the pager's currentIndex,
 * pendingIndex, loadedIndex and scrollState. onPageSelected records the new index and fires
 * WORLD_DISPLAYED. When scrolling settles, onPageScrollStateChanged unloads the previously active
 * page and fires WORLD_UNLOADED, then shows the current page and fires WORLD_LOADED, deferring
 * that event through worldCreatedCallback when the world is not yet created. onPageScrolled shows
 * the page coming into view during a drag.
 */
package app.worlds;

import app.crop.ChildrenView;
import app.device.DeviceInfo;
import androidx.viewpager.widget.ViewPager;
import element.Element;

public final class WorldPageListener implements ViewPager.OnPageChangeListener {
    public final WorldPager pager;

    public WorldPageListener(WorldPager pager) {
        this.pager = pager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging away from the current page, the next page is the one coming into view
        int currentPos = position;
        // Example: with currentIndex 2, dragging toward the next page reports position 2 with
        // offset 0.3, so page 3 is shown; dragging back reports position 1, which is used as is.
        if((currentPos == pager.currentIndex) && (0.0f != positionOffset)) {
            currentPos += 1;
        }
        // loadedIndex stops repeated offset callbacks for the same page from calling onShow() more
        // than once.
        if(currentPos == pager.loadedIndex) {
            return;
        }
        pager.loadedIndex = currentPos;
        String world_id = pager.getWorldId(pager.loadedIndex);
        final Element child = pager.core.manager.getUnit(world_id);
        // Elements that are already rendered are not shown again here.
        if((child != null) && (!child.isRendered())) {
            child.onShow();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        pager.scrollState = state;
        // 0 is ViewPager's idle state; pages are switched over only once the pager has stopped
        // moving.
        if (0 == state) {
            // pendingIndex is the page last activated here, -1 before the first; it is torn down
            // only if a different page is now current.
            if(pager.pendingIndex != -1 && pager.currentIndex != pager.pendingIndex) {
                String world_id = pager.getWorldId(pager.pendingIndex);
                final ChildrenView child = (ChildrenView)pager.core.manager.getUnit(world_id);
                if(child != null) {
                    if(child.readyToDraw) {
                        child.unload();
                    }
                    if (child.worldCreated) {
                        pager.core.manager.evaluateScript("window.core.triggerEvent('" + world_id + "', 'WORLD_UNLOADED')", null);
                    } else {
                        // A world not yet created never got WORLD_LOADED, so only its pending
                        // callback is dropped instead of firing WORLD_UNLOADED.
                        child.worldCreatedCallback = null;
                    }
                }
            }
            pager.pendingIndex = pager.currentIndex;
            final String world_id = pager.getWorldId(pager.pendingIndex);
            if(world_id != null) {
                final ChildrenView child = (ChildrenView)pager.core.manager.getUnit(world_id);
                if(child != null) {
                    if(!child.readyToDraw) {
                        child.onShow();
                    }
                    if (child.worldCreated) {
                        pager.core.manager.evaluateScript("window.core.triggerEvent('" + world_id + "', 'WORLD_LOADED')", null);
                    } else {
                        // When this deferred event runs, the null checks cover a pager that was
                        // cleared before the world finished creating.
                        child.worldCreatedCallback = new Runnable() {
                            public void run() {
                                if((pager.core != null) && (pager.core.manager != null)) {
                                    pager.core.manager.evaluateScript("window.core.triggerEvent('" + world_id + "', 'WORLD_LOADED')", null);
                                }
                            }
                        };
                    }
                }
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        DeviceInfo.pendingBytes = 0;

        pager.currentIndex = position;
        pager.core.manager.evaluateScript("window.core.triggerEvent('" + pager.getWorldId(position) + "', 'WORLD_DISPLAYED')", null);

        // When the selection arrives while already idle, no idle transition may follow, so the
        // idle handling is run directly; otherwise it runs when scrolling stops.
        if (pager.scrollState == 0) {
            onPageScrollStateChanged(pager.scrollState);
        }
    }
}
