package app.channel;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import app.device.JsonUtil;
import app.publication2.PublicationCache;

import channel.ChannelManager;

import common.AppConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Runs in the background. It parses a channel response, merges its publications into the cache and
 * reports the outcome to the owner's callback.
 */
public final class PublicationsUpdateTask implements Runnable {
    public final ChannelRequestCallback owner;
    public final Exception error;
    public final String responseBody;

    public PublicationsUpdateTask(final ChannelRequestCallback owner, final Exception error, final String responseBody) {
        super();
        this.owner = owner;
        this.error = error;
        this.responseBody = responseBody;
    }

    @Override
    public final void run() {
        final Exception e = this.error;
        // A transport error skips parsing and is reported as WebServiceFailed, with the cause
        // attached.
        if (e == null) {
            final HashMap map = JsonUtil.fromJson(HashMap.class, responseBody);
            HashMap map2 = null;
            if (map != null) {
                // A "channel" object is required. An unparsable body or a missing channel ends as
                // ChannelIsNull.
                final HashMap map3 = (HashMap) map.get("channel");
                final Collection collection = (Collection) map.get("publications");
                if (map3 != null) {
                    final ArrayList collection2 = new ArrayList<>();
                    final PSCChannelModel m = new PSCChannelModel(map3);
                    map2 = new HashMap();
                    map2.put("channel", m);
                    // A missing "publications" array yields an empty list, not null.
                    if (collection != null) {
                        for (final HashMap hashMap : (Collection<HashMap>) collection) {
                            // Every publication from this response is marked as not shared before
                            // its model is built.
                            hashMap.put("shared", Boolean.FALSE);
                            collection2.add(new PSCPublicationModel(hashMap));
                        }
                    }
                    map2.put("publications", collection2);
                }
            }
            if (map2 != null) {
                final PSCChannelModel m2 = (PSCChannelModel) map2.get("channel");
                final Collection<PSCPublicationModel> col = (Collection<PSCPublicationModel>) map2.get("publications");
                // Read before putModel merges in the new list, so dropped publications are found.
                final ArrayList<PSCPublication> oldPublications = this.owner.channel.getPublications();
                ChannelManager.getInstance().putModel(m2);
                final ChannelManager instance = ChannelManager.getInstance();
                // The pending update count is reset under the ChannelManager lock.
                synchronized (instance) {
                    instance.pendingUpdates.onNext(0);
                }
                if (col != null) {
                    final ArrayList<PSCPublication> updatedPublications = new ArrayList<PSCPublication>();
                    final PublicationCache instance2 = PublicationCache.getInstance();
                    for (final PSCPublicationModel m3 : col) {
                        PSCPublication findPublicationById = instance2.findPublicationById(m3.getPublicationId());
                        // A cached publication that is still downloading keeps its current entry
                        // and is not replaced by the new model.
                        if (findPublicationById == null) {
                            instance2.add(m3);
                        } else if (!findPublicationById.isDownloading()) {
                            instance2.add(m3);
                        }
                        // The publication is looked up again so that the list holds the cached
                        // instance, whether or not it was replaced.
                        findPublicationById = instance2.findPublicationById(m3.getPublicationId());
                        if (findPublicationById != null) {
                            updatedPublications.add(findPublicationById);
                        }
                    }
                    if (oldPublications != null) {
                        // Drop publications that are no longer in the channel, unless they are in use
                        final Iterator<PSCPublication> iterator3 = AppConstants.subtract(oldPublications, updatedPublications).iterator();
                        while (iterator3.hasNext()) {
                            final PSCPublication it = iterator3.next();
                            if (!it.isDownloading()) {
                                // Publications that are downloading or displaying stay in the
                                // cache.
                                if (it.isDisplaying()) {
                                    continue;
                                }
                                instance2.remove(it);
                            }
                        }
                    }
                    // The cache is flushed once, after all adds and removes and before success is
                    // signalled.
                    instance2.flush();
                    this.owner.callback.onComplete(null);
                    return;
                }
                this.owner.callback.onError(new PSCException(PSCException.PSCExceptionType.PublicationsIsNull));
            } else {
                this.owner.callback.onError(new PSCException(PSCException.PSCExceptionType.ChannelIsNull));
            }
        } else {
            this.owner.callback.onError(new PSCException(PSCException.PSCExceptionType.WebServiceFailed, e));
        }
    }
}
