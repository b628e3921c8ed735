/*
 * Checks how the sync of a user's publications reacts to refused or unreadable answers. Two tests
 * feed a hand-made GetRequest straight into UserSyncResponseHandler.run. There, a 401 must report
 * NotAllowed and then tell the user delegates of a logout, while a 200 with an HTML body must fail
 * as Unknown and keep u1's own publication cached. The third test runs CurrentUser.synchronize
 * against the ContentServer, first with a session the server accepts and then after the server
 * forgets it.
 */
package app.publications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.device.CookieStore;
import app.network.GetRequest;
import app.publication2.PublicationCache;
import app.session2.CurrentUser;
import app.session2.UserSession;
import app.viewer2.ViewerEventDispatcher;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;

import contentserver.ContentServer;
import contentserver.StandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UserLogoutTest {
    /** Records "synced" or the error's type. */
    private static PSCUser.PSCUserSynchronizeCallback recorder(List<Object> heard) {
        return new PSCUser.PSCUserSynchronizeCallback() {
            @Override
            public void onComplete() {
                heard.add("synced");
            }

            @Override
            public void onError(PSCException error) {
                heard.add(error.getType());
            }
        };
    }

    @Test
    public void aUserSyncRefusedWith401LogsTheUserOutToTheDelegates() {
        List<Object> heard = new ArrayList<>();
        // The user delegate ignores its user argument and only records logout.
        PSCViewer.PSCUserDelegate delegate = user -> heard.add("logout");
        ViewerEventDispatcher.getInstance().userDelegates.add(delegate);
        // This request is never sent; its status is set directly to stand for the server's
        // refusal.
        GetRequest response = new GetRequest("http://127.0.0.1/api/users/get_publications/u1.json");
        response.statusCode = 401;
        UserSyncCallback callback = new UserSyncCallback(new PSCUser.PSCUserSynchronizeCallback() {
            @Override
            public void onError(PSCException error) {
                heard.add(error.getType());
            }
        });

        // run is called directly on the test thread, with the body argument null.
        new UserSyncResponseHandler(callback, null, response, null).run();
        // Runs what was posted to the main looper, where the logout notice is expected to be
        // delivered, before the delegate is unregistered.
        ShadowLooper.idleMainLooper();
        ViewerEventDispatcher.getInstance().userDelegates.remove(delegate);

        assertEquals(2, heard.size());
        assertEquals(PSCException.PSCExceptionType.NotAllowed, heard.get(0));
        assertEquals("logout", heard.get(1));
    }

    @Test
    public void aUserSyncWithAnUnreadableBodyFailsAndKeepsTheUsersOwnPublications() {
        List<Object> heard = new ArrayList<>();
        // Map.of is immutable, so it is copied into a HashMap. The model belongs to u1, the user
        // named in the sync URL, so isMy must still hold after the failed sync.
        PublicationCache.getInstance().add(new PSCPublicationModel(new HashMap<>(Map.of("id", "own-1", "userId", "u1"))));
        GetRequest response = new GetRequest("http://127.0.0.1/api/users/get_publications/u1.json");
        response.statusCode = 200;
        UserSyncCallback callback = new UserSyncCallback(recorder(heard));

        // An HTML body where JSON is expected cannot be parsed, and that failure is reported as
        // Unknown.
        new UserSyncResponseHandler(callback, null, response, "<html>").run();

        assertEquals(Arrays.asList(PSCException.PSCExceptionType.Unknown), heard);
        assertTrue(PublicationCache.getInstance().findPublicationById("own-1").isMy());
    }

    @Test
    @Config(application = StandIn.App.class)
    public void theUserSyncGoesWithTheSessionAndARevokedOneLogsTheUserOut() throws Exception {
        ContentServer server = StandIn.start();
        List<Object> heard = new ArrayList<>();
        PSCViewer.PSCUserDelegate delegate = user -> heard.add("logout");
        ViewerEventDispatcher.getInstance().userDelegates.add(delegate);
        PSCUser.PSCUserSynchronizeCallback callback = recorder(heard);
        try {
            // u1 signed in (session s1): the sample's u1.json fills the cache.
            server.sessions = new HashSet<>(Arrays.asList("s1"));
            // The user model is set directly on UserSession, so the sync runs as u1 without
            // signing in.
            UserSession.getInstance().userModel = new PSCUserModel(new HashMap<>(Map.of("id", "u1")));
            CookieStore.setCookie("_com.dratazo.dratazo.cookie", "_dratazo_session=s1");
            new CurrentUser().synchronize(callback, false);
            // Sizes 1 and 3 mark the end of each sync, because a refusal adds two entries: the
            // error type and the logout.
            StandIn.await(() -> heard.size() == 1);
            assertEquals("synced", heard.get(0));
            assertTrue(PublicationCache.getInstance().findPublicationById("pub-b").isMy());

            // The sign-in service revoked it: the next sync is refused and the user logged out.
            server.sessions.clear();
            new CurrentUser().synchronize(callback, false);
            StandIn.await(() -> heard.size() == 3);
            assertEquals(Arrays.asList("synced", PSCException.PSCExceptionType.NotAllowed, "logout"), heard);
        } finally {
            ViewerEventDispatcher.getInstance().userDelegates.remove(delegate);
            server.stop();
        }
    }
}
