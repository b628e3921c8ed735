package callback;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;

/**
 * Told how a channel switch or sync ended: the channel is loaded and applied, or it failed.
 */
public abstract class GestureDispatcher {
    public abstract void onChannelLoaded(PSCChannel channel);

    public abstract void onChannelError(PSCChannel channel, PSCException error);
}
