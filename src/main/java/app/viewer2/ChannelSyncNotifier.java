/*
 * A Runnable that delivers one channel synchronization event to every registered channel delegate.
 * The ordinal that ResultCodeMapper gives for the stored code picks start (0), finish (1) or error
 * (2), and only the error call passes the exception. Any other ordinal notifies nobody.
 */
package app.viewer2;

import channel.ChannelWrapper;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCViewer;

import util.ResultCodeMapper;

public final class ChannelSyncNotifier implements Runnable {
    public final int resultCode;
    public final PSCChannel channel;
    public final PSCException exception;
    public final ViewerEventDispatcher dispatcher;

    public final void run() {
        switch (ResultCodeMapper.toOrdinal(resultCode)) {
            case 0:
                // Delegates must not add or remove channel delegates inside these callbacks,
                // because the for-each over the shared ArrayList can then throw
                // ConcurrentModificationException.
                for (PSCViewer.PSCChannelDelegate delegate : dispatcher.channelDelegates) {
                    delegate.onChannelSynchronizationStart(channel);
                }
                break;
            case 1:
                for (PSCViewer.PSCChannelDelegate delegate : dispatcher.channelDelegates) {
                    delegate.onChannelSynchronizationFinish(channel);
                }
                break;
            case 2:
                for (PSCViewer.PSCChannelDelegate delegate : dispatcher.channelDelegates) {
                    delegate.onChannelSynchronizationError(channel, exception);
                }
        }

    }

    public ChannelSyncNotifier(final ViewerEventDispatcher dispatcher,
                               final int resultCode,
                               final ChannelWrapper channel,
                               final PSCException exception
    ) {
        this.dispatcher = dispatcher;
        this.resultCode = resultCode;
        this.channel = channel;
        this.exception = exception;
    }
}
