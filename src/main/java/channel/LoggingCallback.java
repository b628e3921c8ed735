/*
 * Sits between fetchFromServer and the caller's callback. On either outcome it clears the owner's
 * syncing flag, then posts channel event 2 on success or event 3 with the error unless silent,
 * then forwards to the wrapped callback when one is given.
 */
package channel;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;

import app.viewer2.ViewerEventDispatcher;

public final class LoggingCallback extends PSCChannel.PSCChannelCompleteCallback
{
    public final ChannelWrapper owner;
    public final Boolean silent;
    public final ChannelWrapper channel;
    public final PSCChannel.PSCChannelCompleteCallback callback;
    ////////////////////////////////////////////////////////////////////////

    public LoggingCallback(ChannelWrapper owner, Boolean silent, ChannelWrapper channel, PSCChannel.PSCChannelCompleteCallback callback)
    {
        super();

        this.owner = owner;
        this.silent = silent;
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public void onComplete(Object object)
    {
        // The flag is cleared before the caller's callback runs, so a callback that starts another
        // fetch is not turned away.
        this.owner.syncing = false;

        if (!this.silent)
        {
            ViewerEventDispatcher.getInstance().postChannelEvent(2, this.channel, null);
        }

        if (this.callback != null)
        {
            this.callback.onComplete(object);
        }
    }

    @Override
    public void onError(PSCException error)
    {
        this.owner.syncing = false;

        if (!this.silent)
        {
            ViewerEventDispatcher.getInstance().postChannelEvent(3, this.channel, error);
        }

        if (this.callback != null)
        {
            this.callback.onError(error);
        }
    }
}
