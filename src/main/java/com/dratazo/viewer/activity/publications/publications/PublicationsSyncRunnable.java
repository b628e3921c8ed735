/*
 * Runs on the UI thread after a channel sync finishes: shows the progress bar, reloads the adapter
 * on a background thread, then back on the UI thread redraws every visible row and marks sync as
 * no longer running.
 */
package com.dratazo.viewer.activity.publications.publications;

import android.view.View;

import com.dratazo.sdk.external.PSCHelper;

import adapters.LoadPublicationsRunnable;

import tasks.SyncStateUpdater;

public final class PublicationsSyncRunnable
	implements Runnable {

	public final PublicationsListFragment fragment;

	public PublicationsSyncRunnable(PublicationsListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.progressBar.setVisibility(View.VISIBLE);
		PSCHelper.THREAD().runOnBackgroundThread(new LoadPublicationsRunnable(fragment.adapter, new Runnable() {
			@Override
			public void run() {
				PSCHelper.THREAD().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (fragment.recyclerView != null) {
							fragment.recyclerView.refreshAll(true);
						}
						PSCHelper.THREAD().runOnUiThread(new SyncStateUpdater(fragment, false));
					}
				});
			}
		}));
	}
}
