/*
 * Shows the publication grid and keeps it in step with viewer SDK events. onCreateView wires the
 * views, adapter and row click handler, then registers the fragment with the PSCViewer singleton
 * as channel, publication and user delegate and in both ListenerRegistry lists; onDestroyView
 * removes those same registrations. A row tap locks the list while a publication opens, and the
 * display callbacks unlock it. Sort and filter events show the progress bar during the work, and
 * download callbacks redraw only the affected visible row.
 */
package com.dratazo.viewer.activity.publications.publications;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.dratazo.app.R;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publication.PublicationActivity;
import com.dratazo.viewer.activity.publications.publications.view.PublicationsRecyclerView;

import adapters.LoadPublicationsRunnable;
import adapters.PublicationsAdapter;
import adapters.SortPublicationsRunnable;

import events.ListenerRegistry;
import events.RefreshCallback;
import events.SortFilterListener;

import androidx.fragment.app.Fragment;

import tasks.RefreshRunnable;
import tasks.SyncStateUpdater;

import appearance.AppearanceManager;

import app.sync.ErrorMessages;
import app.sync.Preferences;

import java.util.Locale;

public class PublicationsListFragment extends Fragment
	implements PSCViewer.PSCChannelDelegate,
	PSCViewer.PSCPublicationDelegate,
	PSCViewer.PSCUserDelegate,
	RefreshCallback,
	SortFilterListener {

	/**
	 * Public so helpers such as PublicationsSyncRunnable can reach the views and adapter; all four
	 * stay null until onCreateView assigns them.
	 */
	public PublicationsRecyclerView recyclerView;
	public ProgressBar progressBar;
	public FrameLayout fragmentLayout;
	public PublicationsAdapter adapter;

	/**
	 * The rows' click listener; it also gives the rows this fragment.
	 */
	public abstract static class PublicationClickHandler implements PublicationsAdapter.ItemClickListener {
		public final PublicationsListFragment fragment;

		public PublicationClickHandler(PublicationsListFragment fragment) {
			this.fragment = fragment;
		}
	}

	/**
	 * Views and adapter are assigned before any delegate or listener registration, so callbacks
	 * arriving afterwards find them set.
	 */
	@Override
	public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

		View view = layoutInflater.inflate(R.layout.layout_main_publication_list_fragment, viewGroup, false);

		AppearanceManager appearanceManager = AppearanceManager.getInstance();

		final int accentColor = appearanceManager.getColor(AppearanceManager.ColorRole.ACCENT);

		fragmentLayout =
			view.findViewById(R.id.publications_fragment_layout);

		progressBar =
			view.findViewById(R.id.publications_progress_bar);

		recyclerView =
			view.findViewById(R.id.publications_recycler_view);

		adapter = new PublicationsAdapter(recyclerView);

		recyclerView.setAdapter(adapter);

		progressBar.getIndeterminateDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		adapter.clickListener = new PublicationClickHandler(this) {
			@Override
			public final void onPublicationClick(PSCPublication publication, Boolean switchWhileUpdate) {

				// Taps that land while the list is still being dragged or settling are ignored.
				if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE)
					return;

				PSCChannel currentChannel =
					PSCViewer
						.getInstance()
						.getCurrentChannel();

				// Only a channel that exists and reports itself invalid blocks the tap; with no
				// current channel the tap goes ahead.
				if (currentChannel != null)
					if (!currentChannel.isValid()) {

						showNotification(
							PSCHelper.RESOURCE()
								.getString(
									R.string.notification_channel_invalid_message
								)
						);

						return;
					}

				// Disabling blocks further taps; each branch below re-enables right away except
				// the one that starts PublicationActivity, where onPublicationDisplayed or
				// onPublicationDisplayError re-enables it later.
				recyclerView.setEnabled(false);

				PSCPublication.PSCPublicationDownloadState downloadState =
					publication.getDownloadState();

				boolean isWhileUpdate =
					publication.isUpdateWaitingToDownload();

				// Opens when the download has finished and either no update is waiting or the
				// caller did not ask to switch; switchWhileUpdate is only unboxed when an update
				// is waiting. Example: Finished, update waiting, switchWhileUpdate true skips
				// opening and, as the state is Finished, calls download().
				if (
					downloadState == PSCPublication.PSCPublicationDownloadState.Finished
					&& (
						!isWhileUpdate
						||
						!switchWhileUpdate
					)
				) {

					PSCPublication currentDisplayingPublication =
						PSCViewer
							.getInstance()
							.getCurrentDisplayingPublication();

					// If a publication is already displayed, the tap opens nothing and just
					// re-enables the list.
					if (currentDisplayingPublication == null)
						PublicationActivity
							.startPublicationActivity(publication, true);
					else
						recyclerView.setEnabled(true);

				} else {

					// None starts a first download and Finished (reached here only with a waiting
					// update the caller wants) fetches the update; any other state leaves the
					// download as it is.
					if (
						downloadState == PSCPublication.PSCPublicationDownloadState.None
							||
							downloadState == PSCPublication.PSCPublicationDownloadState.Finished
					) {

						recyclerView.setEnabled(true);

						publication.download();
					} else {

						recyclerView.setEnabled(true);
					}
				}

			}
		};

		PSCViewer
			.getInstance()
			.addChannelDelegate(this);

		PSCViewer
			.getInstance()
			.addPublicationDelegate(this);

		PSCViewer
			.getInstance()
			.addUserDelegate(this);

		ListenerRegistry refreshRegistry = ListenerRegistry.getInstance();

		// The contains check keeps the fragment listed at most once even if onCreateView runs more
		// than once.
		if (!refreshRegistry.listeners.contains(this))
			refreshRegistry.listeners.add(this);

		ListenerRegistry sortFilterRegistry = ListenerRegistry.getInstance();

		if (!sortFilterRegistry.sortFilterListeners.contains(this))
			sortFilterRegistry.sortFilterListeners.add(this);

		return view;
	}

	/**
	 * Undoes every registration made in onCreateView, so the singletons stop calling into this fragment.
	 */
	@Override
	public final void onDestroyView() {

		PSCViewer
			.getInstance()
			.removeChannelDelegate(this);

		PSCViewer
			.getInstance()
			.removePublicationDelegate(this);

		PSCViewer
			.getInstance()
			.removeUserDelegate(this);

		ListenerRegistry.getInstance().sortFilterListeners.remove(this);

		ListenerRegistry.getInstance().listeners.remove(this);

		super.onDestroyView();
	}

	@Override
	public final void refresh() {

		PSCHelper
			.THREAD()
			.runOnUiThread(new RefreshRunnable(this));
	}

	/**
	 * Does nothing until onCreateView has set fragmentLayout, which is also the notification's
	 * anchor view; every message is shown as the Error type.
	 */
	public final void showNotification(String notificationText) {
		if (fragmentLayout != null)
			PSCHelper
				.NOTIFICATION()
				.show(
					getActivity(),
					PSCHelper.PSCNotificationType.Error,
					notificationText,
					3000,
					fragmentLayout
				);
	}

	/**
	 * Locks the list and shows the progress bar, then sorts or reloads; finishLoadingRunnable,
	 * handed to the sort or load task, undoes both.
	 */
	@Override
	public final void onSortFilterEvent(final SortFilterEvent event) {

		final PublicationsListFragment fragment = this;

		PSCHelper
			.THREAD()
			.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fragment.recyclerView.setEnabled(false);

                    fragment.progressBar.setVisibility(View.VISIBLE);
				}
			});

		// Wraps its work in runOnUiThread so it can be invoked from the background thread a filter
		// load runs on.
		final Runnable finishLoadingRunnable = new Runnable() {
			@Override
			public void run() {

				PSCHelper
					.THREAD()
					.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fragment.recyclerView.setEnabled(true);

                            fragment.progressBar.setVisibility(View.GONE);
						}
					});
			}
		};

		// Sort copies the sort_by_key preference (null when unset) into the adapter and sorts on
		// the UI thread; filter rebuilds the list on a background thread. Any other event only
		// applies the lock above.
		if (event == SortFilterEvent.SORT_NOTIFICATION) {

			adapter.sortBy =
				Preferences.getString("sort_by_key", null);

			PSCHelper
				.THREAD()
				.runOnUiThread(new SortPublicationsRunnable(adapter, finishLoadingRunnable));

		} else {
			if (event == SortFilterEvent.FILTER_NOTIFICATION)
				PSCHelper
					.THREAD()
					.runOnBackgroundThread(new LoadPublicationsRunnable(adapter, finishLoadingRunnable));
		}
	}

	// PSCChannel Callback
	@Override
	public final void onChannelSynchronizationStart(PSCChannel channel) {
		// Marks sync as running; the error callback below clears it with false, and a successful
		// finish leaves the clearing to PublicationsSyncRunnable.
		PSCHelper
			.THREAD()
			.runOnUiThread(new SyncStateUpdater(this, true));
	}

	@Override
	public final void onChannelSynchronizationFinish(PSCChannel channel) {
		PSCHelper
			.THREAD()
			.runOnUiThread(new PublicationsSyncRunnable(this));
	}

	@Override
	public final void onChannelSynchronizationError(PSCChannel channel, PSCException exception) {
		PSCHelper
			.THREAD()
			.runOnUiThread(new SyncStateUpdater(this, false));

		// The text is the localized failure message followed by the error detail in parentheses,
		// as in message (detail).
		showNotification(
			String.format(
				Locale.getDefault(), "%s (%s)",
				PSCHelper.RESOURCE().getString(R.string.notification_synchronization_failed_message),
				ErrorMessages.getErrorMessage(exception)
			)
		);
	}

	// PSCPublication Callback
	@Override
	public final void onPublicationDownloadStart(PSCPublication publication) {
		// Download start, progress and finish each redraw only the visible row that holds this
		// publication.
		recyclerView.refreshPublication(publication);
	}

	@Override
	public final void onPublicationDownloadProgress(PSCPublication publication) {
		recyclerView.refreshPublication(publication);
	}

	@Override
	public final void onPublicationDownloadFinish(PSCPublication publication) {
		recyclerView.refreshPublication(publication);
	}

	@Override
	public final void onPublicationDownloadError(PSCPublication publication, PSCException exception) {
		recyclerView.refreshPublication(publication);

		// A user-cancelled download still redraws its row but shows no error; a null exception is
		// still reported.
		if (exception != null
			&& exception.getType() == PSCException.PSCExceptionType.CanceledByUser)
			return;

		showNotification(
			String.format(
				Locale.getDefault(), "%s (%s)",
				PSCHelper.RESOURCE().getString(R.string.notification_download_failed_message),
				ErrorMessages.getErrorMessage(exception)
			)
		);
	}

	@Override
	public final void onPublicationDisplayed(PSCPublication publication) {
		// Posting onto the list's own view queue runs the re-enable on the UI thread, ending the
		// lock taken when the row was tapped.
		recyclerView
			.post(
				new Runnable() {
					@Override
					public void run() {

						recyclerView.setEnabled(true);
					}
				}
			);
	}

	@Override
	public final void onPublicationClosed(PSCPublication publication) {
	}

	@Override
	public final void onPublicationDisplayError(PSCPublication publication, PSCException exception) {

		recyclerView
			.post(
				new Runnable() {
					@Override
					public void run() {

						recyclerView.setEnabled(true);
					}
				}
			);

		showNotification(
			ErrorMessages.getErrorMessage(exception)
		);
	}

	@Override
	public final void onPublicationReloading(PSCPublication publication) {
	}

	@Override
	public final void onPublicationReloaded(PSCPublication publication) {
	}

	@Override
	public final void onPublicationUpdated(PSCPublication publication) {
		recyclerView.refreshPublication(publication);
	}

	@Override
	public final void onPublicationBackPressed(PSCPublication publication) {
		PSCViewer.getInstance().closeCurrentPublication(false);
	}

	// PSCUser Callback

	@Override
	public final void onUserLogout(PSCUser user) {

		// Sign-out is handed to SignOutCallback, which clears per-channel preferences once the SDK
		// reports completion.
		PSCViewer
			.getInstance()
			.signOut(new SignOutCallback());

	}

}
