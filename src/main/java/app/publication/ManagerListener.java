/*
 * Data source given to the manager when a session creates one, carrying that session and the
 * callback meant to learn the outcome.
 */
package app.publication;

import com.dratazo.sdk.core.ui.manager.UnitManager;

public final class ManagerListener extends UnitManager.DataSource {

    public final PublicationSession session;
    public final PublicationSession.SessionCallback callback;

    public ManagerListener(final PublicationSession session,
                           final PublicationSession.SessionCallback callback) {
        super();

        this.callback = callback;
        this.session = session;
    }
}
