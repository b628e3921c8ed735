/*
 * An HttpRequest whose method is fixed to POST; a body is set separately.
 */
package app.network;

public final class PostRequest extends HttpRequest {
    public PostRequest(String url) {
        super(url, "POST");
    }
}
