/*
 * Signs in with a magic token against a SignInServer on port 8081, then signs out. It checks the
 * session user, the stored tokens and the server's refresh tokens, and that an unknown token is
 * refused. callback() records each result into results, and await() polls that list while draining
 * the main looper.
 */
package auth.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.context.AppContext;
import app.prefs.PrefsHelper;
import app.session2.UserSession;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import signin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final SignInServer server = new SignInServer();
    private final List<Object> results = new ArrayList<>();

    @After
    public void stop() {
        server.stop();
    }

    private PSCUser.PSCUserCallback callback() {
        return new PSCUser.PSCUserCallback() {
            @Override
            public void onComplete(PSCUser user) {
                // A null user on completion is recorded as done, which is how a successful
                // sign-out shows up.
                results.add(user == null ? "done" : user);
            }

            @Override
            public void onError(PSCException error) {
                results.add(error);
            }
        };
    }

    /**
     * Polls 200 times at 25 ms, about five seconds, running main-looper tasks each time in case
     * the callback is posted there. remove(0) throws IndexOutOfBoundsException if nothing arrived.
     */
    private Object await() throws InterruptedException {
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return results.remove(0);
    }

    @Test
    public void aMagicTokenSignsInAndSignOutClearsTheUser() throws Exception {
        AppContext.application = RuntimeEnvironment.getApplication();
        // The server maps token magic-1 to user u1 with this email.
        server.addUser("magic-1", new JSONObject().put("id", "u1").put("email", "a@b.c"));
        server.start(8081);

        SignInRequest.signIn("magic-1", null, null, callback());
        assertTrue(await() instanceof PSCUser);
        assertEquals("u1", UserSession.getInstance().getUserModel().getId());
        assertNotNull(PrefsHelper.getString("psc_refresh_auth_token"));

        PSCViewer.getInstance().signOut(callback());
        assertEquals("done", await());
        assertNull(UserSession.getInstance().getUserModel().getId());
        assertNull(PrefsHelper.getString("psc_auth_token"));
        // Signing out must also revoke the refresh token held by the server.
        assertTrue(server.refreshTokens.isEmpty());
    }

    @Test
    public void anUnknownMagicTokenIsRefused() throws Exception {
        AppContext.application = RuntimeEnvironment.getApplication();
        server.start(8081);
        SignInRequest.signIn("nobody", null, null, callback());
        assertEquals(PSCException.PSCExceptionType.InvalidUserOrBadPassword, ((PSCException) await()).getType());
    }
}
