/*
 * Supplies the view for one page of the world pager. It reuses the unit registered for worldId in
 * the render manager or builds a transparent ChildrenView, registers it, and arms a one-shot
 * action that asks the script engine to create the world. viewManager, worldId and worldListener
 * must be set before the view is built, as the pager's adapter does; otherwise no view is
 * returned. onDestroyView clears the script world, marks the view to be created again and drops
 * viewManager.
 */
package app.worlds;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.crop.ChildrenView;
import app.crop.ShadowLayout;

import com.eclipsesource.v8.V8Object;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import androidx.fragment.app.Fragment;

import selection.WorldSelector;

public class WorldFragment extends Fragment {
    public RenderManager viewManager = null;
    public String worldId = null;
    /**
     * Static, so shared by every WorldFragment in the process: once it is false, later world
     * creations skip the pager refresh.
     */
    public static boolean firstWorldPending = true;
    public WorldSelector worldListener = null;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        if ((viewManager == null) || (worldId == null)) {
            return null;
        }

        // A reused unit is later cast to ChildrenView, so the unit registered under worldId must
        // be one, or a ClassCastException follows.
        ShadowLayout childLayout = (ShadowLayout)((UnitManager) viewManager).getUnit(worldId);
        if (childLayout == null) {
            // The selector is cast to View for its Context, so worldListener must be a view such
            // as the pager.
            ChildrenView newChildren = new ChildrenView(((View) worldListener).getContext());
            childLayout = newChildren;
            childLayout.setBackgroundColor(Color.TRANSPARENT);
            // Only a new view for the currently selected world is shown at once; other pages are
            // shown later by the page listener.
            if(worldId.equalsIgnoreCase(worldListener.getCurrentWorldId())) {
                newChildren.onShow();
            }
        }

        ((UnitManager) viewManager).registerView(childLayout, worldId);

        // Copied to a final local so the deferred callbacks keep the id this view was built for,
        // even if the field changes.
        final String capturedId = worldId;
        {
            final ChildrenView children = (ChildrenView)childLayout;
            // The script world is created on the view's first layout, not when the view is built.
            children.pendingLayoutAction = new Runnable() {
                public void run() {
                    String script = "window.core.createWorld('" + capturedId + "')";
                    ((PSCV8Manager)viewManager).evaluateScript(script, new UnitManager.ScriptCallback() {
                        @Override
                        public void onResult(V8Object result) {
                            // viewManager is null after onDestroyView(), so a result that arrives after the
                            // fragment is destroyed is ignored.
                            if (viewManager != null) {
                                // creationCompleted is fired only after createWorld has returned a
                                // result, so script handlers see a finished world.
                                String script = "window.core.triggerEvent('" + capturedId + "', 'creationCompleted')";
                                ((UnitManager) viewManager).evaluateScript(script, null);
                                // The page listener checks worldCreated to decide whether
                                // WORLD_LOADED can be fired now or must wait for
                                // worldCreatedCallback.
                                children.setWorldCreated(true);
                                // The first created world runs the pager's idle-state handling once
                                if (firstWorldPending) {
                                    firstWorldPending = false;
                                    // This makes the pager run its idle handling, so the page that
                                    // is current when the first world completes gets shown and its
                                    // WORLD_LOADED fired.
                                    worldListener.refreshCurrentWorld();
                                }
                            }
                        }
                    });
                }
            };
        }

        return childLayout;
    }

    @Override
    public final void onDestroyView() {
        if((viewManager != null) && (worldId != null)) {
            String script = "window.core.clearWorld('" + worldId + "')";
            ((UnitManager) viewManager).evaluateScript(script, null);
            // The cleared world is created again on its view's next layout, when the page returns.
            Object view = ((UnitManager) viewManager).getUnit(worldId);
            if (view instanceof ChildrenView) {
                ((ChildrenView) view).layoutPending = true;
                ((ChildrenView) view).worldCreated = false;
            }
        }
        // A recreated view needs viewManager set again, since onCreateView returns null without
        // it.
        viewManager = null;
        super.onDestroyView();
    }
}
