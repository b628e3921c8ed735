/*
 * Receives the HTTP response for a link request and posts a ParseResultTask through
 * MainThreadExecutor, so the wrapped link callback is called from there rather than on the thread
 * that delivered the response.
 */
package app.web;

import com.dratazo.sdk.external.PSCViewer;

import app.device.MainThreadExecutor;

import app.network.HttpClient;
import app.network.HttpRequest;

public final class LinkRequestCallback extends HttpClient.HttpResponseCallback
{
    public final PSCViewer.PSCLinkCompleteCallback callback;

    public LinkRequestCallback(DelegatingLinkCallback delegatingCallback)
    {
        callback = delegatingCallback;
    }

    @Override
    public final void onResponse(Exception exception, HttpRequest httpRequest, Object result)
    {
        // The result is cast to String, so a result of any other type throws ClassCastException
        // here, before anything is posted.
        String json = (String) result;
        MainThreadExecutor.post(new ParseResultTask(this, exception, json));
    }
}
