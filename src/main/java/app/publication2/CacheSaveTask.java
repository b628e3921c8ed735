/*
 * Runnable that writes every publication model held by a PublicationCache to LocalStorage under
 * the key _p. PublicationCache posts it to the main-thread executor after its debounced save queue
 * fires. If the model map is null, nothing is saved.
 */
package app.publication2;

import com.dratazo.sdk.core.publications.PSCPublicationModel;

import java.util.Collection;

import app.viewer2.LocalStorage;

public final class CacheSaveTask implements Runnable {
    public final PublicationCache owner;

    @Override
    public final void run() {
        Collection<PSCPublicationModel> modelsCollection = null;
        if(owner.modelsById != null) {
            modelsCollection = owner.modelsById.values();
        }
        if(modelsCollection != null) {
            LocalStorage.getInstance().save(modelsCollection, "_p");
        }
    }

    public CacheSaveTask(PublicationCache p_owner) {
        owner = p_owner;
    }
}
