/*
 * Finishes a link request on the thread it was posted to. A transport exception becomes a
 * WebServiceFailed error that wraps it; otherwise the body is parsed into a HashMap and passed to
 * onComplete.
 */
package app.web;

import com.dratazo.sdk.external.PSCException;

import app.device.JsonUtil;

import java.util.HashMap;

public final class ParseResultTask implements Runnable
{
    public final LinkRequestCallback owner;
    public final Exception error;
    public final String json;

    public ParseResultTask(LinkRequestCallback linkRequestCallback, Exception exception, String string) {
        owner = linkRequestCallback;
        error = exception;
        json = string;
    }

    @Override
    public final void run() {
        if (error == null) {
            HashMap hashMap = JsonUtil.parse(HashMap.class, json);
            // A null parse result is reported as a ParsingJSON error rather than passed to
            // onComplete.
            if (hashMap != null) {
                owner.callback.onComplete(hashMap);
            } else {
                owner.callback.onError(new PSCException(PSCException.PSCExceptionType.ParsingJSON));
            }
        } else {
            owner.callback.onError(new PSCException(PSCException.PSCExceptionType.WebServiceFailed, error));
        }
    }
}
