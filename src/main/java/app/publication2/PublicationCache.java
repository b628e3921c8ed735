/*
 * Process-wide cache of publication models and the PSCPublication objects paired with them, saved
 * with a debounce. modelsById keys models by publication id, and publicationsByModel maps each
 * model to its publication, so a lookup by publication checks the models one by one. add merges
 * into an existing model or registers a new pair. remove drops both entries and the model's
 * project files. flush feeds the save queue, so a burst of calls leads to a single CacheSaveTask
 * once the queue goes quiet.
 */
package app.publication2;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCPublication;

import app.device.MainThreadExecutor;
import app.publication3.PublicationChannelClient;
import reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import rx.Observer;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public final class PublicationCache {
    /**
     * Created lazily by getInstance. The constructor is public, so other instances, each with its
     * own save queue, can exist.
     */
    public static PublicationCache instance;
    /**
     * Read by ActivityHelper.getProjectActivity to decide whether to look up a session.
     */
    public PSCPublication currentPublication;
    public String currentId;

    public HashMap<PSCPublicationModel, PSCPublication> publicationsByModel = new HashMap<PSCPublicationModel, PSCPublication>();
    public HashMap<String, PSCPublicationModel> modelsById = new HashMap<String, PSCPublicationModel>();
    public long timestamp;
    public PublishSubject<Integer> saveQueue;

    /**
     * Each value that reaches onNext posts a CacheSaveTask to the main-thread executor, so saving
     * always runs there.
     */
    public PublicationCache() {
        // The subject must exist before the subscription below. Its values are only triggers, and
        // onNext ignores their content.
        saveQueue = PublishSubject.create();
        // The debounce time is not in the code; one second is assumed.
        saveQueue.debounce(1, TimeUnit.SECONDS, Schedulers.computation()).subscribe(new Observer()
        {
            @Override
            public final void onNext(Object p_value) {
                MainThreadExecutor.executor.execute(new CacheSaveTask(PublicationCache.this));
            }

            @Override
            public final void onCompleted() {
            }

            @Override
            public final void onError(Throwable p_throwable) {
                // Under the Rx contract, an error ends the subscription, so no later flush
                // triggers a save.
                ErrorReporter.getInstance().getClass();
            }
        });
    }

    public static PublicationCache getInstance() {
        if( instance == null) {
            instance = new PublicationCache();
        }

        return instance;
    }

    public final void add(PSCPublicationModel p_publicationModel) {
        // Identity is the publication id. An existing model is updated in place and keeps its
        // paired publication, so no second entry and no second channel subscription is made.
        PSCPublicationModel existingModel = findModelById(p_publicationModel.getPublicationId());
        if(existingModel != null) {
            existingModel.update(p_publicationModel);
        } else {
            PSCPublication newPublication = new DefaultPublication();
            modelsById.put(p_publicationModel.getPublicationId(), p_publicationModel);
            publicationsByModel.put(p_publicationModel, newPublication);
            // Only new models that are already downloaded subscribe to the channel for their id.
            if(p_publicationModel.isDownloaded()) {
                PublicationChannelClient.getInstance().subscribe(p_publicationModel.getPublicationId());
            }
        }
    }

    public final PSCPublicationModel findModel(PSCPublication p_publication) {
        if(modelsById != null) {
            // Iterates a shallow clone of the id map, so changes to modelsById during the scan do
            // not disturb the iterator. Matching uses reference equality on the publication, and
            // null is returned when no model maps to it.
            Iterator modelsIterator = ((HashMap<String, PSCPublicationModel>) modelsById.clone()).values().iterator();
            PSCPublicationModel model;
            do {
                if(!modelsIterator.hasNext()) {
                    return null;
                }
                model = (PSCPublicationModel) modelsIterator.next();
            } while(publicationsByModel.get(model) != p_publication);

            return model;
        }
        return null;
    }

    public final PSCPublicationModel findModelById(String p_publicationId) {
        return modelsById != null ? modelsById.get(p_publicationId) : null;
    }

    public final PSCPublication findPublicationById(String p_publicationId) {
        PSCPublicationModel model = findModelById(p_publicationId);
        if(publicationsByModel != null && model != null) {
            return publicationsByModel.get(model);
        }
        return null;
    }

    public final PSCPublication createFromReferringLink(HashMap p_referringParams) {
        PSCPublication publication = null;
        String id = (String) p_referringParams.get("publication_id");
        String link = (String) p_referringParams.get("~referring_link");
        // Both publication_id and ~referring_link are required; otherwise null is returned and
        // nothing is added. Example: id p1 and link L give the model params id p1 and links [L],
        // plus extraData when publication_link_metadata is present.
        if(id != null && link != null) {
            HashMap deepLinkMetadata = (HashMap) p_referringParams.get("publication_link_metadata");
            HashMap modelParams = new HashMap();
            ArrayList linksArray = new ArrayList();
            linksArray.add(link);
            modelParams.put("id", id);
            modelParams.put("links", linksArray);
            if(deepLinkMetadata != null) {
                modelParams.put("extraData", deepLinkMetadata);
            }
            PSCPublicationModel s_model = new PSCPublicationModel(modelParams);
            add(s_model);
            // The publication is looked up again by id because add may have merged into an
            // existing model. In that case the existing paired publication is returned.
            publication = findPublicationById(s_model.getPublicationId());
        }
        return publication;
    }

    public final ArrayList<PSCPublication> getPublications() {
        // Returns a new list, so callers can change it without touching the map. The order follows
        // the HashMap.
        return publicationsByModel != null ? new ArrayList(publicationsByModel.values()) : null;
    }

    /**
     * A null or uncached publication is ignored; otherwise both maps drop the entry before the project files
     * go.
     */
    public final void remove(PSCPublication p_publication) {
        if(p_publication != null) {
            PSCPublicationModel model = findModel(p_publication);
            if(model == null) {
                return;
            }
            if(modelsById != null) {
                modelsById.remove(model.getPublicationId());
            }

            if(publicationsByModel != null) {
                publicationsByModel.remove(model);
            }

            model.removeProjectFiles(Boolean.FALSE);
        }
    }

    public final void flush() {
        // Pushes 0 only as a trigger; the value is ignored and only the timing matters for the
        // debounce.
        saveQueue.onNext(0);
    }
}
