/*
 * Decides whether an OkHttp response may be stored in a cache, based on its status code and on the
 * Cache-Control directives of both the response and its request.
 */
package net.jalvovia.cache;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

public final class CacheStrategy {
    public final Request request;
    public final Response response;

    public CacheStrategy(final Request request, final Response response) {
        super();
        this.request = request;
        this.response = response;
    }

    /**
     * Example: a 302 with no Expires header and no max-age, public or private directive returns
     * false, while a 302 with max-age=60 is allowed unless either side says no-store.
     */
    public static boolean isCacheable(final Request request, final Response response) {
        final int code = response.code();
        switch (code) {
            case 300:
            case 301:
            case 308:
            case 404:
            case 405:
            case 410:
            case 414:
            case 501:
                break;
            case 302:
            case 307:
                if (response.header("Expires") == null && response.cacheControl().maxAgeSeconds() == -1 && !response.cacheControl().isPublic() && !response.cacheControl().isPrivate()) {
                    return false;
                }
                // fall through
            case 200:
            case 203:
            case 204:
                break;
            // Every status not listed above, such as 500 or 206, is not cacheable.
            default:
                return false;
        }
        if (!response.cacheControl().noStore()) {
            CacheControl use2 = request.cacheControl();
            if (!use2.noStore()) {
                return true;
            }
        }
        return false;
    }
}
