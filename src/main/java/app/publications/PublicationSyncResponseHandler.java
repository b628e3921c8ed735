/*
 * Turns a publication sync response into a cache update and at most one callback call, running on
 * the main thread. A 2xx body that parses to a map becomes a model stamped with lastSyncTime. It
 * is added to the cache unless that publication is downloading, and the cache is then flushed
 * before onComplete. Unparsed bodies, non-2xx codes and transport exceptions each map to an
 * onError with a matching exception type. The callback is null-checked in every branch, so the
 * cache still updates when no callback is given.
 */
package app.publications;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import app.device.JsonUtil;
import app.network.HttpRequest;
import app.publication2.PublicationCache;

import java.util.HashMap;

public final class PublicationSyncResponseHandler implements Runnable {
    public final PublicationSyncCallback callbackHolder;
    public final Exception exception;
    public final HttpRequest response;
    public final String body;

    public PublicationSyncResponseHandler(PublicationSyncCallback callbackHolder, Exception exception, HttpRequest response, String body) {
        this.callbackHolder = callbackHolder;
        this.exception = exception;
        this.response = response;
        this.body = body;
    }

    @Override
    public final void run() {
        if (this.exception == null) {
            // The response is read only when no exception came back, and it must then be non-null.
            int responseCode = this.response.getStatusCode();
            if (responseCode >= 200 && responseCode < 300) {
                HashMap pubMap = JsonUtil.fromJson(HashMap.class, this.body);
                if (pubMap != null) {
                    // Stored in whole seconds, e.g. 5,250 ms becomes 5.
                    pubMap.put("lastSyncTime", (System.currentTimeMillis() / 1000L));
                    PSCPublicationModel model = new PSCPublicationModel(pubMap);
                    PublicationCache cache = PublicationCache.getInstance();
                    PSCPublication pub = cache.findPublicationById(model.getPublicationId());
                    // A publication that is mid-download keeps its cached state. The flush and
                    // onComplete still happen.
                    if (pub == null) {
                        cache.add(model);
                    } else if (!pub.isDownloading()) {
                        cache.add(model);
                    }

                    cache.flush();

                    if (this.callbackHolder.callback != null) {
                        this.callbackHolder.callback.onComplete(this.callbackHolder.publication);
                    }
                } else {
                    if (this.callbackHolder.callback != null) {
                        this.callbackHolder.callback.onError(this.callbackHolder.publication, new PSCException(PSCException.PSCExceptionType.PublicationsIsNull));
                    }
                }
            } else {
                if (this.callbackHolder.callback != null) {
                    // Codes 401 and 403 map to NotAllowed. Any other non-2xx code, e.g. 304 or
                    // 500, maps to Unknown with no cause.
                    if (responseCode == 401 || responseCode == 403) {
                        this.callbackHolder.callback.onError(this.callbackHolder.publication, new PSCException(PSCException.PSCExceptionType.NotAllowed));
                    } else {
                        this.callbackHolder.callback.onError(this.callbackHolder.publication, new PSCException(PSCException.PSCExceptionType.Unknown));
                    }
                }
            }
        } else {
            if (this.callbackHolder.callback != null) {
                // The transport exception is attached as the cause.
                this.callbackHolder.callback.onError(this.callbackHolder.publication, new PSCException(PSCException.PSCExceptionType.Unknown, this.exception));
            }
        }
    }
}
