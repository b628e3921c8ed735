/*
 * Synchronizes publications one at a time. The next one starts only after the previous one reports
 * either complete or error. Once the list runs out, the user callback gets a single onComplete.
 */
package app.publications;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;

import app.network.HostConfig;

import java.util.ArrayList;

public final class PublicationSynchronizer extends HostConfig {
    public PublicationSynchronizer() {
        super();
    }

    public static void synchronizeInOrder(ArrayList<PSCPublication> publications, PSCUser.PSCUserSynchronizeCallback callback) {
        if (publications != null && publications.size() > 0) {
            // Consumes the caller's list by removing its head at each step, so the list ends
            // empty. If a synchronize never calls back, the chain stops there.
            PSCPublication pub = publications.remove(0);
            pub.synchronize(new PSCPublication.PSPublicationSynchronizeCallback() {
                @Override
                public final void onComplete(PSCPublication publication) {
                    PublicationSynchronizer.synchronizeInOrder(publications, callback);
                }

                @Override
                public final void onError(PSCPublication publication, PSCException exception) {
                    // Errors are passed over and the chain goes on, so the final onComplete does
                    // not tell whether any publication failed.
                    PublicationSynchronizer.synchronizeInOrder(publications, callback);
                }
            });
        } else {
            // A null or empty list completes at once.
            if (callback != null) {
                callback.onComplete();
            }
        }
    }
}
