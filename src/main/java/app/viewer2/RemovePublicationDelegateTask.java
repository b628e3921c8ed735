/*
 * A Runnable that, when run, removes one publication delegate. remove drops only the first equal
 * entry, and the add task keeps entries unique.
 */
package app.viewer2;

import com.dratazo.sdk.external.PSCViewer;

public final class RemovePublicationDelegateTask implements Runnable {
    public final ViewerEventDispatcher dispatcher;
    public final PSCViewer.PSCPublicationDelegate delegate;

    public final void run() {
        dispatcher.publicationDelegates.remove(delegate);
    }

    public RemovePublicationDelegateTask(ViewerEventDispatcher dispatcher,
                                         PSCViewer.PSCPublicationDelegate delegate
    ) {
        this.dispatcher = dispatcher;
        this.delegate = delegate;
    }
}
