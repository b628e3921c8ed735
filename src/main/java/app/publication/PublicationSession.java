/*
 * A session ties a publication id and version time to an optional manager and data map.
 * initManager reports ready at once when a manager already exists. Otherwise it builds one from
 * the version's non-empty "m" entry, or reports an Unknown error when that entry is missing or
 * empty.
 */
package app.publication;

import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.external.PSCException;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class PublicationSession {

    public String publicationId;

    public Map<String, Object> data;

    public long time;

    public PSCV8Manager manager;

    public PublicationSession(final long time, final String publicationId) {
        this.publicationId = publicationId;
        this.time = time;
        this.manager = null;
        this.data = null;
    }

    public static void initManager(final PublicationSession session, final SessionCallback callback) {
        if (session.manager == null) {
            final TreeMap<Long, HashMap> models = PublicationCache.getInstance().getPublicationMap(
                    session.publicationId, false);
            HashMap model;
            String mainResource;

            if (models == null || (model = models.get(session.time)) == null
                    || (mainResource = (String) model.get("m")) == null || mainResource.isEmpty()) {
                mainResource = null;
            }

            // When a manager is created, no callback runs here; the callback is only handed to the
            // listener.
            if (mainResource != null) {
                final ManagerListener listener = new ManagerListener(session, callback);

                if (session.manager == null) {
                    session.manager = new PSCV8Manager(session.publicationId, mainResource, listener);
                }
            } else {
                callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
            }
        } else {
            callback.onReady();
        }
    }

    /**
     * An inner class, so each instance needs an enclosing session. Calling either method on an
     * instance that doesn't override it throws a NullPointerException.
     */
    public class SessionCallback {

        public void onReady() {
            throw null;
        }

        public void onError(final PSCException exception) {
            throw null;
        }
    }
}
