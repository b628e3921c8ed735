package app.session2;

import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;

import app.core.ConnectivityUtil;
import app.network.GetRequest;
import app.network.HostConfig;
import app.publication2.DefaultPublication;
import app.publication2.PublicationCache;
import app.publications.PublicationSynchronizer;
import app.publications.UserSyncCallback;

import java.util.ArrayList;

/**
 * The signed-in user of UserSession. Its publications are the cached ones that carry its id or
 * were shared with it.
 */
public final class CurrentUser extends PSCUser {

    @Override
    public boolean isLogged() {
        return getId() != null;
    }

    @Override
    public String getId() {
        PSCUserModel model = UserSession.getInstance().getUserModel();
        return model != null ? model.getId() : null;
    }

    @Override
    public ArrayList<PSCPublication> getPublications() {
        ArrayList<PSCPublication> publications = new ArrayList<>();
        PublicationCache cache = PublicationCache.getInstance();
        for (PSCPublication publication : cache.getPublications()) {
            DefaultPublication pub = (DefaultPublication) publication;
            if (pub.getModel() != null && (pub.isMy() || pub.getModel().isShared())) {
                publications.add(publication);
            }
        }
        return publications;
    }

    /**
     * Fetches the user's own and shared publications; with all, each publication is then
     * synchronized in turn before the callback completes.
     */
    @Override
    public void synchronize(final PSCUserSynchronizeCallback callback, final boolean all) {
        if (!isLogged()) {
            if (callback != null) {
                callback.onError(new PSCException(PSCException.PSCExceptionType.NoLoggedUser));
            }
            return;
        }
        if (!ConnectivityUtil.isConnected()) {
            if (callback != null) {
                callback.onError(new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
            }
            return;
        }
        PSCUserSynchronizeCallback done = !all ? callback : new PSCUserSynchronizeCallback() {
            @Override
            public void onComplete() {
                PublicationSynchronizer.synchronizeInOrder(getPublications(), callback);
            }

            @Override
            public void onError(PSCException error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        };
        GetRequest request = new GetRequest(HostConfig.getBaseUrl() + "/api/users/get_publications/" + getId() + ".json");
        // With the session of the sign-in: once it is no longer valid the server answers 401.
        HostConfig.execute(request, new UserSyncCallback(done), true);
    }
}
