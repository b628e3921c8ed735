/*
 * Receives the HTTP reply to a channel request and moves its handling off the calling thread. The
 * body is cast to a String and passed, with any error, to a PublicationsUpdateTask, which reports
 * the outcome to the stored completion callback.
 */
package app.channel;

import com.dratazo.sdk.external.PSCChannel;

import app.device.MainThreadExecutor;

import app.network.HttpClient;
import app.network.HttpRequest;

public final class ChannelRequestCallback extends HttpClient.HttpResponseCallback {
    public final PSCChannel channel;
    public final PSCChannel.PSCChannelCompleteCallback callback;

    public ChannelRequestCallback(final PSCChannel channel, final ForwardingChannelCallback callback) {
        super();
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public final void onResponse(Exception error, HttpRequest request, Object result) {
        String contents = (String) result;
        MainThreadExecutor.runInBackground(new PublicationsUpdateTask(ChannelRequestCallback.this, error, contents));
    }
}
