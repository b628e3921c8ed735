package app.web;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCViewer;

import reporting.ErrorReporter;

/**
 * Forwards completion and errors to the wrapped callback. A null delegate turns both into no-ops.
 */
public final class DelegatingLinkCallback extends PSCViewer.PSCLinkCompleteCallback
{
    public final PSCViewer.PSCLinkCompleteCallback delegate;

    public DelegatingLinkCallback(PSCViewer.PSCLinkCompleteCallback paramPSCLinkCompleteCallback)
    {
        this.delegate = paramPSCLinkCompleteCallback;
    }

    @Override
    public final void onComplete(Object paramObject)
    {
        if (delegate != null)
            delegate.onComplete(paramObject);
    }

    @Override
    public final void onError(PSCException paramPSCException)
    {
        ErrorReporter.getInstance();
        if (delegate != null)
            delegate.onError(paramPSCException);
    }
}
