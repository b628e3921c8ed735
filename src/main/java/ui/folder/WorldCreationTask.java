/*
 * Asks the script engine to create one world. When the engine returns a result, it triggers the
 * world's creationCompleted event and marks its ChildrenView as created. The holder's worldManager
 * is read both when the task runs and in the callback, so recycling the holder in between (which
 * nulls the manager) stops it. The first completion across all holders clears the static
 * pendingFirstLoad flag and asks the selector to refresh the current world, which sends that
 * world's load events.
 */
package ui.folder;

import app.crop.ChildrenView;

import com.eclipsesource.v8.V8Object;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import selection.WorldSelector;

/**
 * Creates the bound world in the script engine and reports its completion.
 *
 */
public final class WorldCreationTask implements Runnable
{
    public final FolderViewHolder adapter;
    public final String worldId;
	public final ChildrenView worldView;
	public final WorldSelector callback;

    public WorldCreationTask(FolderViewHolder layout, String callbackId, ChildrenView displayToBind, FolderRecyclerView callback) {
        this.adapter = layout;
        this.worldId = callbackId;
		this.worldView = displayToBind;
		this.callback = callback;
    }

    @Override
    public void run()
	{
		RenderManager context = this.adapter.worldManager;
		if(context == null) {
			return;
		}
		String code = "window.core.createWorld('" + worldId + "')";

		UnitManager.ScriptCallback webScriptCallback = new UnitManager.ScriptCallback() {
			@Override
			public void onResult(V8Object result) {
				RenderManager context = adapter.worldManager;
				if(context != null) {
					String code = "window.core.triggerEvent('" + worldId + "', 'creationCompleted')";
					((UnitManager) context).evaluateScript(code, null);

					// Marking the view as created is what lets showWorld send WORLD_LOADED
					// directly, instead of storing a callback for later.
					worldView.setWorldCreated(true);

					// on the first load, reselect the current world.
					if(FolderViewHolder.pendingFirstLoad) {
						FolderViewHolder.pendingFirstLoad = false;
						callback.refreshCurrentWorld();
					}
				}
			}
		};
		((PSCV8Manager)context).evaluateScript(code, webScriptCallback);
	}
}
