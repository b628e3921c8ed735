/*
 * Holds the lists of channel, publication and user delegates and turns each event into a notifier
 * Runnable posted through MainThreadExecutor. The add and remove delegate tasks edit these same
 * plain ArrayLists, and the notifiers iterate them when they run.
 */
package app.viewer2;

import app.device.MainThreadExecutor;

import channel.ChannelWrapper;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;

import java.util.ArrayList;

public final class ViewerEventDispatcher {
    public static ViewerEventDispatcher instance = null;
    public ArrayList<PSCViewer.PSCChannelDelegate> channelDelegates = new ArrayList<>();
    public ArrayList<PSCViewer.PSCPublicationDelegate> publicationDelegates = new ArrayList<>();
    public ArrayList<PSCViewer.PSCUserDelegate> userDelegates = new ArrayList<>();

    public static ViewerEventDispatcher getInstance() {
        if (instance == null) {
            instance = new ViewerEventDispatcher();
        }
        return instance;
    }

    /**
     * eventType goes through unchanged as the notifier's result code, and the notifier's ordinal
     * mapping decides which delegate method fires.
     */
    public final void postChannelEvent(int eventType, ChannelWrapper channel, PSCException exception) {
        MainThreadExecutor.post(new ChannelSyncNotifier(this, eventType, channel, exception));
    }

    public final void postPublicationEvent(int eventType, PSCPublication publication, PSCException exception) {
        // Arguments are reordered here to match the notifier's constructor, which takes
        // publication before eventType.
        MainThreadExecutor.post(new PublicationEventNotifier(this, publication, eventType, exception));
    }

    /** The server no longer accepts the signed-in user: the user delegates hear of the logout. */
    public final void postUserLogout(PSCUser user) {
        MainThreadExecutor.post(new UserLogoutNotifier(this, user));
    }
}
