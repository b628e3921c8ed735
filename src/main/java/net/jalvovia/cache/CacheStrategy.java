package net.jalvovia.cache;

import http.CacheControl;
import http.CacheRequest;
import http.CacheResponse;

public final class CacheStrategy {
    public final CacheRequest request;
    public final CacheResponse response;

    public CacheStrategy(final CacheRequest request, final CacheResponse response) {
        super();
        this.request = request;
        this.response = response;
    }

    /**
     * Decides whether a response may be stored. This depends on its status code and on no-store in
     * either the response or the request.
     */
    public static boolean isCacheable(final CacheRequest request, final CacheResponse response) {
        final int code = response.code;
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
                // A 302 or 307 is stored only with explicit freshness: Expires, max-age, public or
                // private. Otherwise the check falls through to the common no-store test.
                if (response.header("Expires") == null && response.cacheControl().maxAgeSeconds == -1 && !response.cacheControl().isPublic && !response.cacheControl().isPrivate) {
                    return false;
                }
                // fall through
            case 200:
            case 203:
            case 204:
                break;
            default:
                return false;
        }
        if (!response.cacheControl().noStore) {
            CacheControl use2 = request.cacheControl;
            // The request's cache control is parsed on first use and then kept on the request.
            if (use2 == null) {
                use2 = CacheControl.parse(request.headers);
                request.cacheControl = use2;
            }
            if (!use2.noStore) {
                return true;
            }
        }
        return false;
    }
}
