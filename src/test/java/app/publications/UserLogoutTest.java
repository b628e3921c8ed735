package app.publications;

import static org.junit.Assert.assertEquals;

import app.network.GetRequest;
import app.viewer2.ViewerEventDispatcher;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UserLogoutTest {
    @Test
    public void aUserSyncRefusedWith401LogsTheUserOutToTheDelegates() {
        List<Object> heard = new ArrayList<>();
        PSCViewer.PSCUserDelegate delegate = user -> heard.add("logout");
        ViewerEventDispatcher.getInstance().userDelegates.add(delegate);
        GetRequest response = new GetRequest("http://127.0.0.1/api/users/get_publications/u1.json");
        response.statusCode = 401;
        UserSyncCallback callback = new UserSyncCallback(new PSCUser.PSCUserSynchronizeCallback() {
            @Override
            public void onError(PSCException error) {
                heard.add(error.getType());
            }
        });

        new UserSyncResponseHandler(callback, null, response, null).run();
        ShadowLooper.idleMainLooper();
        ViewerEventDispatcher.getInstance().userDelegates.remove(delegate);

        assertEquals(2, heard.size());
        assertEquals(PSCException.PSCExceptionType.NotAllowed, heard.get(0));
        assertEquals("logout", heard.get(1));
    }
}
