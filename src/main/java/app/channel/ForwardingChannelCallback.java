/*
 * Wraps another channel completion callback and passes each success or error result straight
 * through to it.
 */
package app.channel;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;

import reporting.ErrorReporter;

public final class ForwardingChannelCallback extends PSCChannel.PSCChannelCompleteCallback {
    /**
     * May be null, in which case both callbacks return without doing anything.
     */
    public final PSCChannel.PSCChannelCompleteCallback delegate;

    public ForwardingChannelCallback(final PSCChannel.PSCChannelCompleteCallback callback) {
        super();
        this.delegate = callback;
    }

    @Override
    public final void onComplete(final Object result) {
        final PSCChannel.PSCChannelCompleteCallback a = this.delegate;
        if (a != null) {
            a.onComplete(result);
        }
    }

    @Override
    public final void onError(final PSCException e) {
        {
            ErrorReporter.getInstance();
        }
        // Errors go through the same null check as successes, so a missing delegate swallows both.
        final PSCChannel.PSCChannelCompleteCallback a = this.delegate;
        if (a != null) {
            a.onError(e);
        }
    }
}
