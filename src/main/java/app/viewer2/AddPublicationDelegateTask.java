/*
 * A Runnable that, when run, adds one publication delegate to the dispatcher's
 * publicationDelegates list unless the list already holds it.
 */
package app.viewer2;

import com.dratazo.sdk.external.PSCViewer;

public final class AddPublicationDelegateTask implements Runnable {
    public final ViewerEventDispatcher dispatcher;
    public final PSCViewer.PSCPublicationDelegate delegate;

    public final void run() {
        // contains compares with equals, so a delegate equal to one already registered is skipped
        // too.
        if (!dispatcher.publicationDelegates.contains(delegate)) {
            dispatcher.publicationDelegates.add(delegate);
        }
    }

    public AddPublicationDelegateTask(ViewerEventDispatcher dispatcher,
                                      PSCViewer.PSCPublicationDelegate delegate
    ) {
        this.dispatcher = dispatcher;
        this.delegate = delegate;
    }
}
