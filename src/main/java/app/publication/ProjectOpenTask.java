/*
 * Opens a publication version in the project folder screen. Before opening, it frees the resources
 * of every other open publication and of other versions of this one. Then, when the version has a
 * main resource, it asks the session to create or reuse its manager. The session reports back
 * through OpenCallback: errors become event 7. Readiness moves to the main thread to start the
 * activity with the publication id and time, followed by event 9 on reopen or event 6 otherwise,
 * unless silent.
 */
package app.publication;

import android.content.Context;
import android.content.Intent;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import java.util.ArrayList;
import java.util.List;

import app.device.ActivityHelper;
import app.device.MainThreadExecutor;
import app.viewer2.LocalStorage;
import app.viewer2.ViewerEventDispatcher;

public final class ProjectOpenTask implements Runnable {

    public final Boolean reopen;
    public final Boolean silent;

    public final long time;
    public final PSCPublication publication;
    public final String publicationId;
    public final PublicationSession session;

    public ProjectOpenTask(final PublicationSession session, final PSCPublication publication,
                           final String publicationId, final long time, final Boolean reopen, final Boolean silent) {
        this.session = session;
        this.publication = publication;
        this.publicationId = publicationId;
        this.time = time;
        this.reopen = reopen;
        this.silent = silent;
    }

    @Override
    public final void run() {
        this.onPreOpen(this.publicationId, this.time);

        // The check reads the session's id and time, not the task's fields. Without a main
        // resource nothing further happens and no event is posted.
        if (PublicationCache.getInstance().hasMainResource(this.session.time, this.session.publicationId)) {
            PublicationSession.initManager(this.session, new OpenCallback(this));
        }
    }

    private void onPreOpen(final String publicationId, final long time) {
        final PublicationCache cache = PublicationCache.getInstance();
        final List<String> openKeys = cache.openKeys;

        // Releases every other opened publication and persists the remaining keys
        if (openKeys != null && openKeys.size() > 0) {
            final ArrayList<String> closed = new ArrayList<>();

            for (final String key : cache.openKeys) {
                if (!key.equals(publicationId)) {
                    // A time of -1 drops the whole publication entry and deletes its files that no
                    // other publication uses.
                    cache.releaseResources(-1L, key);
                    closed.add(key);
                }
            }

            cache.openKeys.removeAll(closed);
            LocalStorage.getInstance().save(cache.openKeys, "_g");
        }

        // Keeps only this version's model and deletes resources used only by the other versions.
        cache.releaseResources(time, publicationId);
    }

    public final class OpenCallback extends PublicationSession.SessionCallback {

        public final ProjectOpenTask task;

        public OpenCallback(final ProjectOpenTask task) {
            // SessionCallback is an inner class of PublicationSession, so its constructor needs an
            // enclosing instance, and this session becomes it.
            task.session.super();

            this.task = task;
        }

        @Override
        public final void onError(final PSCException e) {
            if (!this.task.silent) {
                ViewerEventDispatcher.getInstance().postPublicationEvent(7,
                        this.task.publication, e);
            }
        }

        @Override
        public final void onReady() {
            // Launching the activity and posting events happen in the main-thread task below, not
            // in this callback.
            MainThreadExecutor.runOnMainThread(new ActivityLaunchTask(this));
        }

        public final class ActivityLaunchTask implements Runnable {

            public final OpenCallback callback;

            public ActivityLaunchTask(final OpenCallback callback) {
                super();

                this.callback = callback;
            }

            @Override
            public final void run() {
                final Context c = ActivityHelper.getCurrentActivity();

                // With no current activity, nothing is launched and no open event is posted.
                if (c != null) {
                    final Intent i = new Intent(c, PSCProjectFolderActivity.class);
                    i.putExtra("psc_p_id", this.callback.task.publicationId);
                    i.putExtra("psc_p_time", this.callback.task.time);
                    c.startActivity(i);

                    if (this.callback.task.reopen) {
                        if (!this.callback.task.silent) {
                            ViewerEventDispatcher.getInstance().postPublicationEvent(9,
                                    this.callback.task.publication, null);
                        }
                    } else {
                        if (!this.callback.task.silent) {
                            ViewerEventDispatcher.getInstance().postPublicationEvent(6,
                                    this.callback.task.publication, null);
                        }
                    }
                }
            }
        }
    }
}
