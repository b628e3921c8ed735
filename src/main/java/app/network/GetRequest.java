/*
 * An HttpRequest whose method is fixed to GET.
 */
package app.network;

public final class GetRequest extends HttpRequest {
    public GetRequest(String url) {
        super(url, "GET");
    }
}
