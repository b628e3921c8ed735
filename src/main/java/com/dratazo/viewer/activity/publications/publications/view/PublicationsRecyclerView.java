/*
 * Grid of publications whose column count is recomputed on every measure so that columns of a
 * 320dp target width fit the space. Refreshes touch only view holders laid out between the first
 * and last visible positions: refreshPublication updates the row showing one publication,
 * refreshAll updates every visible row.
 */
package com.dratazo.viewer.activity.publications.publications.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dratazo.sdk.external.PSCPublication;

import app.publications2.PublicationViewHolder;
import app.publications2.ResetStateRunnable;
import app.publications2.ThumbnailUpdater;

import java.util.ArrayList;

public class PublicationsRecyclerView
	extends RecyclerView {

	public GridLayoutManager gridLayoutManager;
	/**
	 * Target column width in pixels; 320dp at a display density of 2.0 gives 640.
	 */
	public int itemWidth = 0;

	public PublicationsRecyclerView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		itemWidth =
			Math.round(
				TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					320.0F,
					context
						.getResources()
						.getDisplayMetrics()
				)
			);

		gridLayoutManager = new GridLayoutManager(context, 1);

		setLayoutManager(gridLayoutManager);
		// A zero view cache sends views that scroll off straight to the recycled pool, so they are
		// rebound when they return.
		setItemViewCacheSize(0);

		androidx.recyclerview.widget.DefaultItemAnimator itemAnimator = new androidx.recyclerview.widget.DefaultItemAnimator();

		setItemAnimator(itemAnimator);
	}

	private ArrayList<PublicationViewHolder> getVisibleViewHolders() {

		ArrayList<PublicationViewHolder> viewHolders =
			new ArrayList<>();

		if (gridLayoutManager != null) {

			int firstPosition = -1;

			// A failing lookup leaves the position at -1, and -1 (also what an empty list reports)
			// makes the loop below run zero times.
			try {
				firstPosition =
					gridLayoutManager.findFirstVisibleItemPosition();
			} catch (Exception ignored) {
			}

			int lastPosition = -1;

			try {
				lastPosition =
					gridLayoutManager.findLastVisibleItemPosition();
			} catch (Exception ignored) {
			}

			for (
				int i = firstPosition;
				i > -1 && i <= lastPosition;
				i++
			) {

				// A position in range can still have no holder attached; those are skipped. The
				// cast requires every holder to be a PublicationViewHolder.
				PublicationViewHolder viewHolder =
					(PublicationViewHolder) findViewHolderForLayoutPosition(i);

				if (viewHolder != null)
					viewHolders.add(viewHolder);
			}
		}

		return viewHolders;
	}

	public final void refreshPublication(PSCPublication publication) {

		for (PublicationViewHolder visibleViewHolder : getVisibleViewHolders()) {
			// publication must not be null; matching uses isEqual, and holders with no publication
			// bound are skipped.
			if (visibleViewHolder.publication != null &&
				publication.isEqual(visibleViewHolder.publication)) {

				visibleViewHolder.updateState();
			}
		}
	}

	public final void refreshAll(final Boolean reloadCurrentPublication) {

		ArrayList<PublicationViewHolder> visibleViewHolders = getVisibleViewHolders();

		for (PublicationViewHolder visibleViewHolder : visibleViewHolders) {

			// With false, a thumbnail update and a state reset are posted to the item view of
			// bound rows, so they run after the immediate updateState call below.
			if (reloadCurrentPublication) {

				visibleViewHolder.updateState();
			} else {

				View itemContainer = null;

				if (visibleViewHolder.publication != null) {

					itemContainer = visibleViewHolder.itemContainer;

					if (itemContainer != null) {

						itemContainer.post(new ThumbnailUpdater(visibleViewHolder));
					}
				}

				if (visibleViewHolder.publication != null) {

					itemContainer = visibleViewHolder.itemContainer;

					if (itemContainer != null) {

						itemContainer.post(new ResetStateRunnable(visibleViewHolder));
					}
				}

				visibleViewHolder.updateState();
			}
		}
	}

	@Override
	public final void onMeasure(int widthSpec, int heightSpec) {

		super.onMeasure(widthSpec, heightSpec);

		if (gridLayoutManager != null) {
			if (itemWidth > 0) {

				// Example: 1000px wide with 20px padding on each side and itemWidth 640 gives 960
				// / 640 = 1 column; at 1400px it gives 1360 / 640 = 2.
				int measuredRecyclerViewWidth =
					getMeasuredWidth();

				int recyclerViewPaddings =
					getPaddingLeft() +
						getPaddingRight();

				int availableContentWidth =
					measuredRecyclerViewWidth -
						recyclerViewPaddings;

				// As many columns as fit the available width, at least one
				int spanCount =
					availableContentWidth
						/ itemWidth;

				spanCount = Math.max(1, spanCount);

				gridLayoutManager.setSpanCount(spanCount);
			}
		}
	}
}
