/*
 * Applies a user sync response to the publication cache on the main thread. For status 200 to 399
 * with a parseable body, it builds models from "publications" (shared false) and
 * "shared_publications" (shared true) and adds each one unless that publication is downloading. It
 * then removes debug or owned cached publications picked out against the server's list, except
 * those downloading or displaying. The cache is flushed once and onComplete called. A 401 posts a
 * logout event for the current user and reports NotAllowed, and every other failure reports
 * Unknown.
 */
package app.publications;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import common.AppConstants;
import app.device.JsonUtil;
import app.network.HttpRequest;
import app.publication2.PublicationCache;
import app.viewer2.ViewerEventDispatcher;

import java.util.ArrayList;
import java.util.HashMap;

public final class UserSyncResponseHandler implements Runnable {
    public final UserSyncCallback callbackHolder;
    public final Exception exception;
    public final HttpRequest response;
    public final String body;

    public UserSyncResponseHandler(UserSyncCallback callbackHolder, Exception exception, HttpRequest response, String body) {
        this.callbackHolder = callbackHolder;
        this.exception = exception;
        this.response = response;
        this.body = body;
    }

    @Override
    public final void run() {
        // Stays 0 when an exception came back, so the 401 check below cannot match then.
        int responseCode = 0;
        if (this.exception == null) {
            responseCode = this.response.getStatusCode();
        }

        // Success here covers 200 to 399, so a 3xx counts as success, unlike the 2xx-only check in
        // PublicationSyncResponseHandler.
        if (this.exception == null && responseCode >= 200 && responseCode < 400) {
            ArrayList<PSCPublicationModel> models = new ArrayList<>();
            HashMap userMap = JsonUtil.fromJson(HashMap.class, this.body);
            // If the body does not parse, the sync fails and the cache is left untouched.
            if (userMap == null) {
                if (this.callbackHolder.callback != null) {
                    this.callbackHolder.callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
                }
                return;
            }
            if (userMap != null) {
                ArrayList publications = (ArrayList)userMap.get("publications");
                ArrayList sharedPublications = (ArrayList)userMap.get("shared_publications");

                if (publications != null) {
                    for (Object obj: publications) {
                        HashMap pubMap = (HashMap)obj;
                        // Each entry must be a HashMap. It is changed in place with its "shared"
                        // flag before the model is built.
                        pubMap.put("shared", false);
                        models.add(new PSCPublicationModel(pubMap));
                    }
                }

                if (sharedPublications != null) {
                    for (Object obj: sharedPublications) {
                        HashMap pubMap = (HashMap)obj;
                        pubMap.put("shared", true);
                        models.add(new PSCPublicationModel(pubMap));
                    }
                }
            }

            PublicationCache cache = PublicationCache.getInstance();

            // A snapshot of cached debug or owned publications, taken before the server models are
            // added. These are the only removal candidates. It stays null when the cache returns
            // no list, so nothing is removed.
            ArrayList<PSCPublication> debugLocal = null;
            ArrayList<PSCPublication> publications = cache.getPublications();
            if (publications != null) {
                debugLocal = new ArrayList<>();
                for (Object obj: publications) {
                    PSCPublication pub = (PSCPublication)obj;
                    if (pub.isDebug() || pub.isMy()) {
                        debugLocal.add(pub);
                    }
                }
            }

            ArrayList<PSCPublication> publicationRes = new ArrayList<>();
            for (PSCPublicationModel model: models) {
                PSCPublication pub = cache.findPublicationById(model.getPublicationId());
                if (pub == null) {
                    cache.add(model);
                } else if (!pub.isDownloading()) {
                    cache.add(model);
                }

                // Looked up again after the add, so the result holds whichever instance the cache
                // now keeps, replaced or not.
                pub = cache.findPublicationById(model.getPublicationId());
                if (pub != null) {
                    publicationRes.add(pub);
                }
            }

            if (debugLocal != null) {
                // Candidates are what AppConstants.difference returns for the snapshot against the
                // server-backed list. A publication still downloading or displaying is kept.
                ArrayList<PSCPublication> local = AppConstants.difference(debugLocal, publicationRes);
                for (PSCPublication p: local) {
                    if (!p.isDownloading() && !p.isDisplaying()) {
                        cache.remove(p);
                    }
                }
            }

            // Flushed once, after all adds and removes.
            cache.flush();

            if (this.callbackHolder.callback != null) {
                this.callbackHolder.callback.onComplete();
            }
        } else {
            // Only 401 triggers logout. The logout event is posted before the callback, and a 403
            // falls through to Unknown.
            if (this.exception == null && responseCode == 401) {
                ViewerEventDispatcher.getInstance().postUserLogout(PSCViewer.getInstance().getCurrentUser());
                if (this.callbackHolder.callback != null) {
                    this.callbackHolder.callback.onError(new PSCException(PSCException.PSCExceptionType.NotAllowed));
                }
            } else {
                if (this.callbackHolder.callback != null) {
                    // The cause is null for a status failure without an exception, e.g. a 500.
                    this.callbackHolder.callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, this.exception));
                }
            }
        }

    }
}
