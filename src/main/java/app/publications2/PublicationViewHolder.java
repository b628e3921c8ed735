/*
 * Displays one publication in a RecyclerView row and turns touches on it into actions. A long
 * press opens the publication's settings screen, a tap plays a short fade and reports the
 * publication to the adapter's click listener, the action button reports it with the flag set, and
 * the progress bar cancels a running download. Each handler does nothing unless the adapter's list
 * view exists and is enabled. updateState() redraws the badge, status text and progress bar from
 * the current download state; publication must be assigned before it or any handler runs, because
 * both read it without a null check.
 */
package app.publications2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.dratazo.app.R;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.misc.controls.progressbars.PSCCircularProgressBar;
import com.dratazo.viewer.activity.publications.publications.PublicationsListFragment;
import com.dratazo.viewer.activity.settings.PublicationSettingsActivity;

import java.util.Locale;

import adapters.PublicationsAdapter;
import appearance.AppearanceManager;

public final class PublicationViewHolder extends RecyclerView.ViewHolder {

    /**
     * The owning adapter; its listView decides whether touches are accepted, and its clickListener
     * receives taps.
     */
    public PublicationsAdapter listener = null;
    public PSCPublication publication = null;
    /**
     * Non-null only while the tap fade plays; both tap and long press ignore the row during that
     * time, and onAnimationEnd clears it.
     */
    public Animation fadeAnimation = null;

    public CardView coverCard;
    public ImageView coverImage;
    public ImageView sharedIcon;
    public ImageView backgroundStateView;
    public ImageView iconStateView;
    public RelativeLayout actionContainer;
    public ViewGroup itemContainer;
    public AppCompatTextView titleView;
    public AppCompatTextView statusView;
    public MaterialButton actionButton;
    public PSCCircularProgressBar progressBar;
    public AppCompatImageView progressCancelIcon;

    /**
     * itemView is cast to ViewGroup, so the row layout's root must be one; each child view is
     * found by id once and kept for the holder's lifetime.
     */
    public PublicationViewHolder(View itemView, final PublicationsAdapter adapter) {
        super(itemView);

        this.listener = adapter;

        itemContainer = (ViewGroup)itemView;
        coverCard = itemView.findViewById(R.id.publication_card_image_view);
        coverImage = itemView.findViewById(R.id.publication_image_view);
        sharedIcon = itemView.findViewById(R.id.publication_shared_view);
        backgroundStateView = itemView.findViewById(R.id.publication_background_state_view);
        iconStateView = itemView.findViewById(R.id.publication_icon_state_view);
        actionContainer = itemView.findViewById(R.id.publication_action_container);
        titleView = itemView.findViewById(R.id.publication_title);
        statusView = itemView.findViewById(R.id.publication_status);
        actionButton = itemView.findViewById(R.id.publication_action_button);
        progressBar = itemView.findViewById(R.id.publication_progress_bar);
        progressCancelIcon = itemView.findViewById(R.id.publication_progress_bar_cancel_icon);

        // The label is the update string in upper case, set once here rather than on each
        // updateState().
        actionButton.setText(PSCHelper.RESOURCE().getString(R.string.global_update).toUpperCase());

        itemContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                // Si la liste est activée
                if (listener != null && listener.listView != null && listener.listView.isEnabled()) {
                    // Only rows in the None or Finished state react; a publication that is
                    // preparing, caching or downloading ignores long presses.
                    final PSCPublication.PSCPublicationDownloadState downloadState = publication.getDownloadState();

                    if (fadeAnimation == null
                            && (downloadState == PSCPublication.PSCPublicationDownloadState.None
                            || downloadState == PSCPublication.PSCPublicationDownloadState.Finished)) {
                        // Inside, the click listener is cast to PublicationClickHandler to reach
                        // its fragment's RecyclerView; a listener of any other type makes that
                        // cast throw ClassCastException.
                        if (listener != null && listener.clickListener != null) {
                            // Ouvre les réglages de la publication si la liste ne défile pas
                            final PublicationsListFragment.PublicationClickHandler handler = (PublicationsListFragment.PublicationClickHandler) listener.clickListener;

                            // Settings open only while the list is not scrolling, so a press that
                            // happens during a scroll does not navigate.
                            if (handler.fragment.recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                // The state is read again just before navigating, and nothing
                                // opens if it has left None or Finished in the meantime.
                                final PSCPublication.PSCPublicationDownloadState currentState = publication.getDownloadState();

                                if (currentState == PSCPublication.PSCPublicationDownloadState.None
                                        || currentState == PSCPublication.PSCPublicationDownloadState.Finished) {
                                    final Activity activity = handler.fragment.getActivity();

                                    if (activity != null) {
                                        final Intent intent = new Intent(activity, PublicationSettingsActivity.class);
                                        // The publication id travels under a key taken from a
                                        // string resource, so PublicationSettingsActivity must
                                        // read it with the same key.
                                        intent.putExtra(PSCHelper.RESOURCE().getString(R.string.ext_publication_id), publication.getId());
                                        activity.startActivity(intent);
                                    }
                                }
                            }

                            // Returning true consumes the long press even when nothing opened
                            // because the list was scrolling, so Android does not also deliver a
                            // tap when the finger lifts.
                            return true;
                        }
                    }
                }

                // False leaves the long press unhandled, for example while the fade plays, during
                // a download, or when there is no click listener.
                return false;
            }
        });

        itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Si la liste est activée
                if (listener != null && listener.listView != null && listener.listView.isEnabled()) {
                    final PSCPublication.PSCPublicationDownloadState downloadState = publication.getDownloadState();

                    // Taps on a row that is preparing, caching or downloading are ignored; only
                    // the progress bar handler reacts then.
                    if (downloadState == PSCPublication.PSCPublicationDownloadState.None
                            || downloadState == PSCPublication.PSCPublicationDownloadState.Finished) {
                        if (fadeAnimation == null) {
                            // Fades the row from 10% to full opacity over 300 ms. A second tap
                            // during that time finds fadeAnimation set and is dropped, so one
                            // burst of taps reports the publication once.
                            fadeAnimation = new AlphaAnimation(0.1f, 1.0f);
                            fadeAnimation.setDuration(300);
                            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(final Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(final Animation animation) {
                                    // Pour pouvoir relancer une animation
                                    fadeAnimation = null;
                                }

                                @Override
                                public void onAnimationRepeat(final Animation animation) {

                                }
                            });

                            // The click is reported right after the fade starts, not when it ends.
                            view.startAnimation(fadeAnimation);

                            if (listener != null && listener.clickListener != null) {
                                // false marks a tap on the row itself; the action button passes
                                // true for the same publication.
                                listener.clickListener.onPublicationClick(publication, false);
                            }
                        }
                    }
                }
            }
        });

        // The action button reports regardless of download state; only the list's enabled flag and
        // a present click listener gate it.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Si la liste est activée
                if (listener != null && listener.listView != null && listener.listView.isEnabled()) {
                    if (listener != null && listener.clickListener != null) {
                        listener.clickListener.onPublicationClick(publication, true);
                    }
                }
            }
        });

        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Si la liste est activée
                if (listener != null && listener.listView != null && listener.listView.isEnabled()) {
                    if (listener != null && listener.clickListener != null) {
                        // Only a running download can be cancelled; in any other state, a tap on
                        // the progress bar does nothing.
                        if (publication.getDownloadState() == PSCPublication.PSCPublicationDownloadState.Downloading) {
                            // Annule le téléchargement si la liste ne défile pas
                            final PublicationsListFragment.PublicationClickHandler handler = (PublicationsListFragment.PublicationClickHandler) listener.clickListener;

                            // The state is checked a second time together with the scroll state,
                            // and cancelDownload() runs only if the list is idle and the download
                            // is still running.
                            if (handler.fragment.recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                                    && publication.getDownloadState() == PSCPublication.PSCPublicationDownloadState.Downloading) {
                                publication.cancelDownload();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Static helper that takes the holder explicitly. progressStatus is a View visibility constant
     * applied to the bar, and the cancel icon follows it except when the bar is indeterminate,
     * when the icon is hidden. Example: Preparing passes VISIBLE and true, so the bar spins with
     * no icon; Downloading passes VISIBLE and false, so both show.
     */
    public static void setProgressState(final PublicationViewHolder self, final int progressStatus, final Boolean indeterminate, final float progress) {
        self.progressCancelIcon.setVisibility(indeterminate ? View.INVISIBLE : progressStatus);
        self.progressBar.setVisibility(progressStatus);
        self.progressBar.setIndeterminate(indeterminate);
        // Callers pass -1 when there is no progress value to show.
        self.progressBar.setProgress(progress);
    }

    /**
     * Does nothing when publication or itemContainer is null.
     */
    public final void updateState() {
        if (publication != null && itemContainer != null) {
            // Posting to the row's view runs the redraw on the UI thread's queue, so callers on
            // other threads can request it; the state is read when the runnable runs, not when it
            // was posted.
            itemContainer.post(new Runnable() {
                @Override
                public void run() {
                    // Background used by every state except None, which sets its own color below.
                    int backgroundColor = Color.parseColor("#FFFFFF");
                    final PSCPublication.PSCPublicationDownloadState newState = publication.getDownloadState();

                    switch (newState) {
                        case Finished:
                            // Finished splits on whether an update is waiting. If one is, the
                            // badge uses the accent color with a download icon and the action
                            // container shows. Otherwise, the badge uses the primary color with a
                            // downloaded icon and the container is gone.
                            final boolean needReloading = publication.isUpdateWaitingToDownload();

                            final Drawable drawableShape = PSCHelper.RESOURCE().getDrawable(R.drawable.publication_corner_state_50x40dp, true);
                            Drawable coverBackgroundStatus ;
                            Drawable coverIconStatus;

                            backgroundStateView.setVisibility(View.VISIBLE);
                            statusView.setVisibility(View.INVISIBLE);
                            setProgressState(PublicationViewHolder.this, View.INVISIBLE, false, -1);

                            actionButton.setVisibility(View.VISIBLE);

                            if (needReloading) {
                                // Mise à jour disponible
                                actionContainer.setVisibility(View.VISIBLE);

                                final Drawable drawableStateUpdateIcon = PSCHelper.RESOURCE().getDrawable(R.drawable.publication_icon_download_50x40dp, true);

                                coverBackgroundStatus = PSCHelper.RESOURCE().colorDrawable(drawableShape, AppearanceManager.getInstance().getColor(AppearanceManager.ColorRole.ACCENT));
                                coverIconStatus = PSCHelper.RESOURCE().colorDrawable(drawableStateUpdateIcon, Color.parseColor("#FFFFFF"));
                            } else {
                                actionContainer.setVisibility(View.GONE);

                                final Drawable drawableStateUpdateIcon = PSCHelper.RESOURCE().getDrawable(R.drawable.publication_icon_downloaded_50x40dp, true);

                                coverBackgroundStatus = PSCHelper.RESOURCE().colorDrawable(drawableShape, AppearanceManager.getInstance().getColor(AppearanceManager.ColorRole.PRIMARY));
                                coverIconStatus = PSCHelper.RESOURCE().colorDrawable(drawableStateUpdateIcon, Color.parseColor("#FFFFFF"));
                            }

                            backgroundStateView.setImageDrawable(coverBackgroundStatus);
                            iconStateView.setImageDrawable(coverIconStatus);

                            break;
                        case None:
                            // Both the cell background and the badge shape take this color.
                            backgroundColor = Color.parseColor("#FBFBFB");

                            final Drawable drawableShapeNone = PSCHelper.RESOURCE().getDrawable(R.drawable.publication_corner_state_50x40dp, true);
                            final Drawable drawableStateDownloadIcon = PSCHelper.RESOURCE().getDrawable(R.drawable.publication_icon_download_50x40dp, true);

                            Drawable coverBackgroundDownloadStatus = PSCHelper.RESOURCE().colorDrawable(drawableShapeNone, backgroundColor);
                            Drawable coverIconDownloadStatus = PSCHelper.RESOURCE().colorDrawable(drawableStateDownloadIcon, Color.parseColor("#EEEEEE"));

                            backgroundStateView.setImageDrawable(coverBackgroundDownloadStatus);
                            // The badge background is hidden in this state, while the icon view
                            // still gets the tinted download icon.
                            backgroundStateView.setVisibility(View.INVISIBLE);
                            iconStateView.setImageDrawable(coverIconDownloadStatus);

                            actionContainer.setVisibility(View.GONE);
                            statusView.setVisibility(View.INVISIBLE);
                            actionButton.setVisibility(View.VISIBLE);

                            setProgressState(PublicationViewHolder.this, View.INVISIBLE, false, -1);

                            break;
                        case Downloading:
                            final float newProgress = publication.getDownloadingProgress();

                            backgroundStateView.setVisibility(View.VISIBLE);
                            actionContainer.setVisibility(View.VISIBLE);
                            actionButton.setVisibility(View.INVISIBLE);

                            statusView.setVisibility(View.VISIBLE);
                            // The progress is printed with one decimal and a percent sign after
                            // the localized downloading label, for example 42.37 becomes
                            // "(42.4%)", and the same value drives the progress bar.
                            statusView.setText(String.format(Locale.getDefault(),"%s (%.1f%%)", PSCHelper.RESOURCE().getString(R.string.download_state_downloading), newProgress));

                            setProgressState(PublicationViewHolder.this, View.VISIBLE, false, newProgress);

                            break;
                        // Preparing and Caching share the same layout and an indeterminate bar;
                        // they differ only in the status text.
                        case Preparing:
                            backgroundStateView.setVisibility(View.VISIBLE);
                            actionContainer.setVisibility(View.VISIBLE);
                            actionButton.setVisibility(View.INVISIBLE);

                            statusView.setVisibility(View.VISIBLE);
                            statusView.setText(PSCHelper.RESOURCE().getString(R.string.download_state_waiting));

                            setProgressState(PublicationViewHolder.this, View.VISIBLE, true, -1);

                            break;
                        case Caching:
                            backgroundStateView.setVisibility(View.VISIBLE);
                            actionContainer.setVisibility(View.VISIBLE);
                            actionButton.setVisibility(View.INVISIBLE);

                            statusView.setVisibility(View.VISIBLE);
                            statusView.setText(PSCHelper.RESOURCE().getString(R.string.download_state_caching));

                            setProgressState(PublicationViewHolder.this, View.VISIBLE, true, -1);

                            break;
                    }

                    // Couleur de fond de la cellule selon l'état
                    itemContainer.setBackgroundColor(backgroundColor);
                }
            });
        }
    }
}
