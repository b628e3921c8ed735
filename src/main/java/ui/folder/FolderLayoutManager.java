package ui.folder;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 *
 * Layout manager for the RecyclerView being used as a ViewFolderView.
 *
 */
public final class FolderLayoutManager extends LinearLayoutManager
{
    /**
     * Both overrides refuse to scroll for child or focus requests, so the page changes only
     * through explicit positioning.
     */
    public FolderLayoutManager()
	{
        // Pages are laid out left to right.
        super(null, HORIZONTAL, false);
    }

    // never scroll to bring a child rectangle on screen.
    @Override
    public final boolean requestChildRectangleOnScreen(RecyclerView recyclerView, View child, Rect rect, boolean immediate) { return false; }

    // never scroll to bring a child rectangle on screen.
    @Override
    public final boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) { return false; }
}
