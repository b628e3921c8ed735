/*
 * Loading screen that downloads the publication named by an intent extra, hands it to the viewer
 * and then finishes. It registers as a publication delegate once colors are ready and unregisters
 * in onDestroy. Every delegate callback that acts first checks the publication against
 * currentPublication and ignores others. The download-finish and close callbacks loop through
 * onPublicationDownloadFinish until the right version is displayed. onPublicationDisplayed then
 * schedules a channel sync and finishes, and errors show a dialog whose retry reloads from the
 * intent.
 */
package com.dratazo.viewer.activity.publication;

import android.content.Context;
import android.content.Intent;

import com.dratazo.phxG2GzMv.R;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCPublication.PSCPublicationDownloadState;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.application.Application;

import app.loading.FullscreenLoadingActivity;
import app.loading.ProgressUpdateRunnable;
import app.sync.ChannelSyncTask;
import app.sync.ErrorMessages;

import handlers.CancelHandler;

import app.context.AppContext;

import java.util.Locale;

import ui.dialog.ErrorDialog;

public class PublicationActivity extends FullscreenLoadingActivity implements
        PSCViewer.PSCPublicationDelegate {
    public static final int DEFAULT_INDEX = 0;

    public PSCPublication currentPublication = null;

    /**
     * Without a publication, the activity starts with no id extra, and history false suppresses
     * the transition animation.
     */
    public static void startPublicationActivity(PSCPublication publication, boolean history) {
        Context context = Application.instance.getContext();
        Intent i = new Intent(context, PublicationActivity.class);

        if (publication != null) {
            i.putExtra(
                    PSCHelper.RESOURCE().getString(R.string.ext_publication_id),
                    publication.getId()
            );
        }
        if (!history) {
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        context.startActivity(i);
    }

    @Override
    public final void onColorsReady() {
        PSCViewer.getInstance().addPublicationDelegate(this);

        loadPublicationFromIntent();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String publicationIdExtra = intent.getStringExtra(
                PSCHelper.RESOURCE().getString(
                        R.string.ext_publication_id
                )
        );
        PSCPublication publication = PSCViewer.getInstance()
                .getPublication(publicationIdExtra);

        // Reloads only when the new intent names a different publication or one that cannot be
        // found, so asking for the same publication leaves its running download alone.
        if (publication == null || !publication.isEqual(currentPublication)) {
            setIntent(intent);

            loadPublicationFromIntent();
        }
    }

    public final void loadPublicationFromIntent() {
        String publicationIdExtra = getIntent().getStringExtra(
                PSCHelper.RESOURCE().getString(
                        R.string.ext_publication_id
                )
        );
        PSCPublication publication = PSCViewer.getInstance()
                .getPublication(publicationIdExtra);

        // Any error the cancelled download reports later is filtered by the current-publication
        // guard or by the CanceledByUser check.
        if (currentPublication != null) {
            currentPublication.cancelDownload();
        }

        currentPublication = publication;

        if (currentPublication != null) {
            // An already downloaded publication goes straight to the display logic; otherwise the
            // download's results come back through the delegate callbacks.
            if (currentPublication.isDownloaded()) {
                onPublicationDownloadFinish(currentPublication);
            } else {
                currentPublication.download();
            }
        }
    }

    @Override
    public final void onDestroy() {
        PSCViewer.getInstance().removePublicationDelegate(this);
        super.onDestroy();
    }

    @Override
    public void onPublicationDownloadFinish(PSCPublication publication) {
        if (currentPublication == null || !currentPublication.isEqual(publication)) {
            return;
        }

        PSCPublication displayedPublication = PSCViewer
                .getInstance().getCurrentDisplayingPublication();
        // Switches the progress to spinning with an empty label while the display or close step
        // runs.
        setIndeterminateMode(true);
        setProgressLabel("");

        if (displayedPublication == null) {
            // With nothing displayed, display is requested, and finishing waits for the
            // onPublicationDisplayed callback.
            PSCViewer.getInstance().displayPublication(
                    currentPublication,
                    false
            );
        } else if (!displayedPublication.isEqual(currentPublication) || currentPublication.isUpdateWaitingToDisplay()) {
            // Another publication, or an older version of this one, is on screen, so it is closed
            // first; onPublicationClosed then re-enters here to display this one.
            PSCViewer.getInstance().closeCurrentPublication(false);
        } else if (currentPublication.isUpdateWaitingToDownload()) {
            // On screen while the server has a newer version: that is downloaded, and its download
            // finish re-enters here.
            currentPublication.download();
        } else {
            // This version is already displayed, so onPublicationDisplayed is called directly
            // instead of waiting for a callback.
            PSCViewer.getInstance().displayPublication(
                    currentPublication,
                    true
            );
            onPublicationDisplayed(currentPublication);
        }
    }

    @Override
    public void onPublicationDisplayed(PSCPublication publication) {
        if (currentPublication == null || !currentPublication.isEqual(publication)) {
            return;
        }

        // A channel sync is queued 10000 ms later unless one is already scheduled.
        if (!AppContext.isSyncScheduled()) {
            PSCHelper.THREAD().runOnBackgroundThread(
                    new ChannelSyncTask(), 10000
            );
        }

        finish();
    }

    @Override
    public void onPublicationDisplayError(PSCPublication publication,
                                          PSCException error) {
        if (currentPublication == null || !currentPublication.isEqual(publication)) {
            return;
        }

        showLoadError(
                ErrorMessages.getErrorMessage(error)
        );
    }

    @Override
    public void onPublicationDownloadError(final PSCPublication publication,
                                           PSCException error) {
        if (currentPublication == null || !currentPublication.isEqual(publication)) {
            return;
        }

        // A null error still produces a dialog, and only a user cancellation stays silent. The
        // message is the failure text followed by the error text in parentheses.
        if (error == null ||
                error.getType() != PSCException.PSCExceptionType.CanceledByUser) {
            showLoadError(
                    String.format(
                            Locale.getDefault(), "%s (%s)",
                            PSCHelper.RESOURCE().getString(
                                    R.string.notification_download_failed_message
                            ),
                            ErrorMessages.getErrorMessage(error)
                    )
            );
        }
    }

    /**
     * Hides progress and shows a dialog. Retry makes progress visible again and restarts from the
     * intent, while cancel uses CancelHandler.
     */
    public final void showLoadError(String errorMessage) {
        setProgressVisible(false);
        setIndeterminateMode(true);
        setProgressLabel("");

        // Retry loads the publication again.
        Runnable okHandler = () -> {
            setProgressVisible(true);
            loadPublicationFromIntent();
        };
        CancelHandler cancelHandler = new CancelHandler();
        ErrorDialog dialog = new ErrorDialog(
                this,
                errorMessage,
                okHandler,
                cancelHandler
        );
        PSCHelper.THREAD().runOnUiThread(dialog);
    }

    @Override
    public void onPublicationDownloadProgress(final PSCPublication publication) {
        if (currentPublication == null || !currentPublication.isEqual(publication)) {
            return;
        }

        // The update is posted to the UI thread and checked again there, because
        // currentPublication can change between posting and running.
        PSCHelper.THREAD().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentPublication == null || !currentPublication.isEqual(publication)) {
                    return;
                }

                PSCPublication.PSCPublicationDownloadState state = currentPublication.getDownloadState();
                if (state == PSCPublicationDownloadState.Downloading) {
                    // Example: a progress of 42.37 gives the downloading text with (42.4%) and a
                    // bar value of 42. The bar update is posted only when that whole-number value
                    // changes, while the label is set on every call.
                    float progress = currentPublication.getDownloadingProgress();
                    String label = String.format(
                            Locale.getDefault(), "%s (%.1f%%)",
                            PSCHelper.RESOURCE().getString(R.string.download_state_downloading),
                            progress
                    );

                    setIndeterminateMode(false);

                    int progressBarValue = Math.round(progress);
                    if (progressBar.getProgress() != progressBarValue) {
                        PSCHelper.THREAD().runOnUiThread(
                                new ProgressUpdateRunnable(PublicationActivity.this, progressBarValue)
                        );
                    }

                    setProgressLabel(label);
                } else if (state == PSCPublicationDownloadState.Preparing) {
                    setIndeterminateMode(true);
                    setProgressLabel(
                            PSCHelper.RESOURCE().getString(R.string.download_state_synchronizing)
                    );
                } else if (state == PSCPublicationDownloadState.Caching) {
                    setIndeterminateMode(true);
                    setProgressLabel(
                            PSCHelper.RESOURCE().getString(R.string.download_state_caching)
                    );
                }
            }
        });
    }

    @Override
    public void onPublicationDownloadStart(PSCPublication publication) {
    }

    @Override
    public void onPublicationUpdated(PSCPublication publication) {
    }

    @Override
    public void onPublicationReloading(PSCPublication publication) {
    }

    @Override
    public void onPublicationReloaded(PSCPublication publication) {
    }

    @Override
    public void onPublicationBackPressed(PSCPublication publication) {
    }

    @Override
    public void onPublicationClosed(PSCPublication publication) {
        // Any close, of whichever publication, re-runs the display decision for
        // currentPublication; that method returns at once when currentPublication is null.
        onPublicationDownloadFinish(
                currentPublication
        );
    }
}
