/*
 * Closes the current project and, when asked, reopens the current publication at its synced
 * version. First it releases cache items bound to this session's id and time, and tears down the
 * session's manager and data. Without reopen it clears the shared current publication, id and
 * timestamp. With reopen it reads the publication's model and, if the model is synced, records its
 * download id and update time as current and schedules a ProjectOpenTask for the matching session.
 * The silent flag suppresses every event this task posts.
 */
package app.publication;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import java.util.ArrayList;
import java.util.Collection;

import app.cache.ItemCache;
import app.device.MainThreadExecutor;
import app.items.CacheItem;
import app.viewer2.ViewerEventDispatcher;

public final class ProjectCloseTask implements Runnable {

    public final PublicationSession session;

    /**
     * Both flags are unboxed when read, so neither may be null.
     */
    public final Boolean open;
    public final Boolean silent;

    public ProjectCloseTask(final PublicationSession session, final Boolean open, final Boolean silent) {
        this.session = session;
        this.open = open;
        this.silent = silent;
    }

    @Override
    public final void run() {
        // Captured first because the close branch nulls the current publication before posting
        // event 11 with it.
        final PSCPublication publication = app.publication2.PublicationCache.getInstance().currentPublication;

        this.onPreClose();

        if (!this.open) {
            app.publication2.PublicationCache.getInstance().currentPublication = null;
            app.publication2.PublicationCache.getInstance().currentId = null;
            app.publication2.PublicationCache.getInstance().timestamp = 0L;
            if (!this.silent) {
                ViewerEventDispatcher.getInstance().postPublicationEvent(11,
                    publication, null);
            }
        } else {
            final PSCPublicationModel model = app.publication2.PublicationCache.getInstance().findModel(publication);
            // An unknown or unsynced model ends the reopen with a NotAllowed exception posted as
            // event 7, then event 11, and the current publication is left as it was.
            if (model != null && model.isSynced()) {
                final String id = model.getDownloadId();
                final long time = model.getProjectUpdatedAt();

                app.publication2.PublicationCache.getInstance().currentId = id;
                app.publication2.PublicationCache.getInstance().timestamp = time;

                // The session is created if none exists yet for this id and time.
                final PublicationSession session = PublicationCache.getInstance().getSession(id, time, true);
                MainThreadExecutor.execute(new ProjectOpenTask(session, publication, id, time, Boolean.TRUE,
                        this.silent));
            } else {
                final PSCException e = new PSCException(PSCException.PSCExceptionType.NotAllowed);

                if (!this.silent) {
                    ViewerEventDispatcher.getInstance().postPublicationEvent(7, publication, e);
                    ViewerEventDispatcher.getInstance().postPublicationEvent(11,
                            publication, null);
                }
            }
        }
    }

    private void onPreClose() {
        final ItemCache itemCache = ItemCache.getInstance();

        synchronized (itemCache) {
            // A snapshot of the values is walked, so the loop does not iterate the live map while
            // entries are released.
            final Collection<CacheItem> entries = new ArrayList<>(itemCache.entries.values());

            for (final CacheItem entry : entries) {
                if (!entry.released) {
                    final String id = entry.publicationId;
                    final long time = entry.time;

                    if (id != null && this.session.publicationId != null && id.equalsIgnoreCase(this.session.publicationId)
                            && time == this.session.time) {
                        entry.release();
                    }
                }
            }
        }

        if (this.session.manager != null) {
            this.session.manager.destroy();
            this.session.manager = null;
        }

        this.session.data = null;
    }
}
