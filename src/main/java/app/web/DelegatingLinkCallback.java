/*
 * Wraps an optional link-completion callback and forwards each result and error to it; with a null
 * delegate, both calls do nothing.
 */
package app.web;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCViewer;

import reporting.ErrorReporter;

public final class DelegatingLinkCallback extends PSCViewer.PSCLinkCompleteCallback
{
    public final PSCViewer.PSCLinkCompleteCallback delegate;

    public DelegatingLinkCallback(PSCViewer.PSCLinkCompleteCallback delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public final void onComplete(Object result)
    {
        if (delegate != null)
            delegate.onComplete(result);
    }

    @Override
    public final void onError(PSCException error)
    {
        ErrorReporter.getInstance();
        if (delegate != null)
            delegate.onError(error);
    }
}
