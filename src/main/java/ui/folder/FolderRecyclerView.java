/*
 * Shows one world per page in a horizontal list that snaps to a single page and ignores touch
 * input. Pages therefore change only through setCurrentPosition or refreshCurrentWorld. Page order
 * comes from the "viewFolderIds" list in the session data, and each id maps through "worldIds" to
 * a list whose first item is the world id. The inner adapter binds each page to the world's
 * ChildrenView from the unit manager and attaches a WorldCreationTask to it. Recycling a page
 * unloads the world and clears it in script. showWorld sends display, unload and load events to
 * the script side and tracks selectedPosition, and clear drops the references to the session.
 */
package ui.folder;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import app.crop.ChildrenView;
import app.crop.ShadowLayout;
import app.device.DeviceInfo;
import app.device.GlideClearTask;
import app.device.MainThreadExecutor;
import app.publication.PublicationSession;

import com.dratazo.app.R;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import element.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import selection.WorldSelector;

/**
 * Horizontal pager that shows one world per page.
 *
 */
public final class FolderRecyclerView extends RecyclerView implements WorldSelector {

    public FolderAdapter adapter;
    public PagerSnapHelper snapHelper;
    public PublicationSession worldHost;
    /**
     * The page last passed to showWorld, or -1 before the first one. It is used to unload the
     * previous world and to skip repeated selections.
     */
    public int selectedPosition;

    public FolderRecyclerView(Context context, PublicationSession instance)
	{
        super(context, null);

		// reading the field makes sure ShadowLayout is initialised
		HashMap<String, Boolean> gestureEvents = ShadowLayout.gestureEvents;

        int id = View.generateViewId();
        setId(id);

        FolderLayoutManager layoutManager = new FolderLayoutManager();

        selectedPosition = -1;
        worldHost = instance;
        snapHelper = new PagerSnapHelper();
        // The snap helper settles scrolling on a single page, and getCurrentPosition later asks it
        // which view that is.
        snapHelper.attachToRecyclerView(this);

        this.adapter = new FolderAdapter(this);
        this.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        this.setLayoutManager(layoutManager);
        this.setHasFixedSize(true);
        // With no off-screen view cache, a page leaving the screen goes straight to the recycled
        // pool, so onViewRecycled unloads its world.
        this.setItemViewCacheSize(0);
        this.setAdapter(this.adapter);
    }

    // touch input is ignored.
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) { return false; }

    // touch input is ignored.
    @Override
    public final boolean onTouchEvent(MotionEvent event) { return false; }

    /**
     *
     * Clear the RecyclerView and break contexts with worldHost.
     */
    @Override
    public final void clear() {
        if(adapter != null)
            adapter.owner = null;    // drop the adapter's back-reference to this view.
        adapter = null;
        // After clear, worldIdAt returns null. showWorld and the adapter methods still dereference
        // worldHost, so they are not to be called after this.
        worldHost = null;
    }

    /**
     * Get the current page, or -1 if none.
     */
    @Override
    public int getCurrentPosition()
	{
        int position = -1;
        RecyclerView.LayoutManager layoutManager = this.getLayoutManager();
        if(layoutManager != null) {
            // The snap view is the page the snap helper would settle on, the child closest to the
            // centre.
            View snapView = snapHelper.findSnapView(layoutManager);
            if(snapView != null) {
				ViewHolder holder = getChildViewHolder(snapView);
                if(holder != null) {
					// NO_POSITION (-1) when the holder has no owning view.
                    position = holder.getAdapterPosition();
                }
            }
        }
        return position;
    }

    /**
     * Convenience method to get the id of a world from a page index.
     * @param position
     * @return
     */
    public final String worldIdAt(int position) {
        // Returns null without session data. Otherwise it expects a position within viewFolderIds:
        // position 2 reads the third folder id, looks it up in worldIds and returns the first item
        // of that list.
        if(worldHost == null || worldHost.data == null)
            return null;

        ArrayList fid = (ArrayList)worldHost.data.get("viewFolderIds");
        Map data = (Map)worldHost.data.get("worldIds");
        return (String) ((ArrayList)data.get(fid.get(position))).get(0);
    }

    public final void showWorld(int position) {
        // A call for the page already selected does nothing, so refreshCurrentWorld resends events
        // only when the snapped page differs from selectedPosition.
        if(position != selectedPosition)
		{
			// notify the newly displayed world.
            worldHost.manager.evaluateScript("window.core.triggerEvent('" + worldIdAt(position) + "', 'WORLD_DISPLAYED')", null);

			// Skipped on the first selection, when there is no previous world to unload.
			if(selectedPosition != -1 && selectedPosition != position) {
                DeviceInfo.pendingBytes = 0;
				// unload the previously displayed world, if it exists.
				String gid = worldIdAt(selectedPosition);
                ChildrenView oldView = (ChildrenView) worldHost.manager.getUnit(gid);
				if(oldView != null)
				{
					// Only a world that is ready to draw is unloaded. If its creation has not
					// finished, its stored callback is dropped so it never reports WORLD_LOADED
					// for the page that was left.
					if(oldView.readyToDraw)
						oldView.unload();

					// possibly still being created
					if(oldView.worldCreated){
						worldHost.manager.evaluateScript("window.core.triggerEvent('" + gid + "', 'WORLD_UNLOADED')", null);
					}
					else
					{
						oldView.worldCreatedCallback = null;
					}
				}

                MainThreadExecutor.execute(new GlideClearTask());
                System.gc();
            }

            // Updated before the posted load runs, so another call for the same page in the
            // meantime is ignored.
            selectedPosition = position;

            // new world
            FolderRecyclerView.this.post(new Runnable() {
                @Override
                public final void run() {
					final String gid = worldIdAt(position);
					if(gid == null) {
						return;
					}

                    final ChildrenView view = (ChildrenView) worldHost.manager.getUnit(gid);
					if(view != null) {
						// onShow is called only when the view is not yet ready to draw.
						if(!view.readyToDraw) {
							view.onShow();
						}

						// If creation has already finished, WORLD_LOADED is sent now. Otherwise
						// the callback stored on the view sends it later, after checking that the
						// session has not been cleared in between.
						if(view.worldCreated) {
                            worldHost.manager.evaluateScript("window.core.triggerEvent('" + gid + "', 'WORLD_LOADED')", null);
                        }
						else {
							view.worldCreatedCallback = new Runnable() {
								@Override
								public void run() {
									if(worldHost == null || worldHost.manager == null) {
										return;
									}
									worldHost.manager.evaluateScript("window.core.triggerEvent('" + gid + "', 'WORLD_LOADED')", null);
								}
							};
						}
					}
				}
            });
        }
    }

    /**
     *
     * Set the current selected page.
     * @param position
     */
    @Override
    public void setCurrentPosition(int position)
	{
        // Jumps to the page without animation and then selects it. showWorld uses the given
        // position, not the snapped one.
        this.scrollToPosition(position);
        showWorld(position);
    }

	/**
	 * Force reselection of the current position
	 */
	@Override
	public final void refreshCurrentWorld()
	{
		// Uses the snapped page, so it needs a laid-out child. A result of -1, meaning nothing is
		// snapped, leaves the selection unchanged.
		int position = this.getCurrentPosition();
		if(position != -1)
			showWorld(position);
	}

    /**
     *
     * Get the current world Id.
     * @return
     */
    @Override
    public String getCurrentWorldId() {
        return worldIdAt(getCurrentPosition());
    }

    public final class FolderAdapter extends RecyclerView.Adapter
	{
        public FolderRecyclerView owner;

		public FolderAdapter(FolderRecyclerView o) {
            owner = o;
        }

		@Override
		public final int getItemCount() {
            // The page count equals the number of folder ids, so the session data must be present.
            ArrayList fid = (ArrayList)worldHost.data.get("viewFolderIds");
            return fid.size();
        }

        @Override
        public final void onBindViewHolder(ViewHolder viewHolder, int position) {
            FolderViewHolder holder = (FolderViewHolder) viewHolder;

            ArrayList fid = (ArrayList)worldHost.data.get("viewFolderIds");
            Map data = (Map)worldHost.data.get("worldIds");
			// Same lookup as worldIdAt: the folder id at this position, then the first item of its
			// worldIds list.
			String worldId = (String) ((ArrayList)data.get(fid.get(position))).get(0);
			FolderRecyclerView clientDisplay = this.owner;
			UnitManager context = worldHost.manager;

			if(worldId == null)
			{
				return;
			}

			holder.worldManager = context;
			holder.boundWorldId = worldId;

			// Reuses the view already registered for this world. Otherwise it creates a
			// transparent ChildrenView and calls onShow on it before registering it under the
			// world id.
			ShadowLayout viewToBind = (ShadowLayout) context.getUnit(worldId);
			if(viewToBind == null) {
				viewToBind = new ChildrenView(holder.itemView.getContext());
				viewToBind.setBackgroundColor(Color.TRANSPARENT);

				ChildrenView childrenView = (ChildrenView) viewToBind;
				childrenView.onShow();
			}

            ((UnitManager)holder.worldManager).registerView(viewToBind, holder.boundWorldId);

			// The task reads the holder's worldManager when it runs, so if this holder is recycled
			// first, the task does nothing.
			String callbackId = holder.boundWorldId;
            ((ChildrenView)viewToBind).pendingLayoutAction =
                            new WorldCreationTask(holder, callbackId,
									(ChildrenView) viewToBind, clientDisplay);

			// A view can have only one parent, so a world view still attached to another page is
			// detached before it is added here.
			if(viewToBind.getParent() instanceof ViewGroup){
				((ViewGroup)viewToBind.getParent()).removeView(viewToBind);
			}
			((ViewGroup)holder.itemView).addView(viewToBind);
        }

        @Override
        public final ViewHolder onCreateViewHolder(ViewGroup parent, int inflatedId)
		{
            LayoutInflater from = LayoutInflater.from(parent.getContext());
			View v = from.inflate(R.layout.psc_view_folder_fragment, parent, false);
            return new FolderViewHolder(v);
        }

        @Override
        public final void onViewRecycled(ViewHolder viewHolder) {
            FolderViewHolder holder = (FolderViewHolder) viewHolder;

            // Emptying the page detaches the world view so a later binding can attach it to
            // another holder.
            if (holder.itemView != null) {
                ((ViewGroup) holder.itemView).removeAllViews();
            }

            if (holder.worldManager != null && holder.boundWorldId != null) {
                Element unit = ((UnitManager) holder.worldManager).getUnit(holder.boundWorldId);
                // Only a world that has been rendered is unloaded. The script-side clear below
                // runs for every bound world either way.
                if (unit != null && unit.isRendered()) {
                    unit.unload();
                }

                String code = "window.core.clearWorld('" + holder.boundWorldId + "')";
                ((UnitManager) holder.worldManager).evaluateScript(code, null);
                // The cleared world is created again on its view's next layout, when rebound.
                if (unit instanceof ChildrenView) {
                    ((ChildrenView) unit).layoutPending = true;
                    ((ChildrenView) unit).worldCreated = false;
                }
            }
            // Nulling these makes any pending WorldCreationTask, or its callback, for this holder
            // return without acting.
            holder.worldManager = null;
            holder.boundWorldId = null;
        }
    }
}
