/*
 * Turns a channel response body into the channel's model and its publication list, then brings the
 * shared publication cache in line with it. ChannelRequestCallback creates the task with the
 * request error and the body. On a background thread, run parses the JSON and stores the channel
 * model in ChannelManager. It then adds or keeps publications in PublicationCache, removes the
 * ones the channel no longer lists, and reports through the owner's callback. Each path that
 * returns normally ends in one onComplete or onError call.
 */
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
        if (e == null) {
            // A null parse result leaves parsed null, as does a body without a "channel" entry,
            // and both end in the ChannelIsNull error below.
            final HashMap response = JsonUtil.fromJson(HashMap.class, responseBody);
            HashMap parsed = null;
            if (response != null) {
                final HashMap channelMap = (HashMap) response.get("channel");
                final Collection publicationMaps = (Collection) response.get("publications");
                if (channelMap != null) {
                    final ArrayList models = new ArrayList<>();
                    final PSCChannelModel channelModel = new PSCChannelModel(channelMap);
                    parsed = new HashMap();
                    parsed.put("channel", channelModel);
                    // A missing "publications" entry still yields an empty list, so a channel with
                    // no publications counts as valid and all its old publications become
                    // candidates for removal.
                    if (publicationMaps != null) {
                        for (final HashMap publicationMap : (Collection<HashMap>) publicationMaps) {
                            // Every publication in this response is marked as not shared before
                            // its model is built.
                            publicationMap.put("shared", Boolean.FALSE);
                            models.add(new PSCPublicationModel(publicationMap));
                        }
                    }
                    parsed.put("publications", models);
                }
            }
            if (parsed != null) {
                final PSCChannelModel channelModel = (PSCChannelModel) parsed.get("channel");
                final Collection<PSCPublicationModel> publicationModels = (Collection<PSCPublicationModel>) parsed.get("publications");
                // Read before putModel merges in the new list, so dropped publications are found.
                final ArrayList<PSCPublication> oldPublications = this.owner.channel.getPublications();
                ChannelManager.getInstance().putModel(channelModel);
                final ChannelManager channelManager = ChannelManager.getInstance();
                // The pendingUpdates signal is emitted while holding the manager's monitor, so it
                // is ordered with other code that synchronizes on the same instance.
                synchronized (channelManager) {
                    channelManager.pendingUpdates.onNext(0);
                }
                if (publicationModels != null) {
                    final ArrayList<PSCPublication> updatedPublications = new ArrayList<PSCPublication>();
                    final PublicationCache cache = PublicationCache.getInstance();
                    for (final PSCPublicationModel model : publicationModels) {
                        PSCPublication cached = cache.findPublicationById(model.getPublicationId());
                        // A publication is written to the cache when it is new or not downloading;
                        // one that is mid-download keeps its existing cached entry.
                        if (cached == null) {
                            cache.add(model);
                        } else if (!cached.isDownloading()) {
                            cache.add(model);
                        }
                        // Looked up again so the list holds the cache's own instance, whether it
                        // was just added or kept.
                        cached = cache.findPublicationById(model.getPublicationId());
                        if (cached != null) {
                            updatedPublications.add(cached);
                        }
                    }
                    if (oldPublications != null) {
                        // Drop publications that are no longer in the channel, unless they are in use
                        final Iterator<PSCPublication> removedIterator = AppConstants.subtract(oldPublications, updatedPublications).iterator();
                        while (removedIterator.hasNext()) {
                            final PSCPublication publication = removedIterator.next();
                            if (!publication.isDownloading()) {
                                if (publication.isDisplaying()) {
                                    continue;
                                }
                                cache.remove(publication);
                            }
                        }
                    }
                    // Cache changes are flushed once, after all additions and removals, and only
                    // then is success reported.
                    cache.flush();
                    // Success passes null as its result; the updated state lives in ChannelManager
                    // and PublicationCache.
                    this.owner.callback.onComplete(null);
                    return;
                }
                this.owner.callback.onError(new PSCException(PSCException.PSCExceptionType.PublicationsIsNull));
            } else {
                this.owner.callback.onError(new PSCException(PSCException.PSCExceptionType.ChannelIsNull));
            }
        } else {
            // The request error is kept as the cause of the WebServiceFailed exception.
            this.owner.callback.onError(new PSCException(PSCException.PSCExceptionType.WebServiceFailed, e));
        }
    }
}
