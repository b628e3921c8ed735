package ui.folder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dratazo.sdk.core.ui.manager.RenderManager;

/**
 * Holds the world bound to one page of the folder.
 *
 */
public final class FolderViewHolder extends RecyclerView.ViewHolder
{
	/**
	 * Both fields are null while unbound. Recycling clears them, and WorldCreationTask checks
	 * worldManager.
	 */
	public RenderManager worldManager = null;
	public String boundWorldId = null;

	// Set until the first world has finished being created.
	public static boolean pendingFirstLoad = true;

    public FolderViewHolder(View itemView)
	{
        super(itemView);
    }
}
