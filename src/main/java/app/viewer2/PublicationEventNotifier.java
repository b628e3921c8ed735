/*
 * A Runnable that delivers one publication event to every registered publication delegate. The
 * ordinal that ResultCodeMapper returns for eventType picks the callback: 0 download start, 1
 * progress, 2 finish, 3 download error, 4 updated, 5 displayed, 6 display error, 7 reloading, 8
 * reloaded, 9 back pressed, 10 closed. Only the two error callbacks receive the exception.
 */
package app.viewer2;

import app.display.DeviceTypeHelper;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import reporting.ErrorReporter;

import util.ResultCodeMapper;

public final class PublicationEventNotifier implements Runnable {
    /**
     * Raw event code, never compared directly but converted by ResultCodeMapper.toOrdinal, so its
     * numbering is whatever that mapping defines.
     */
    public final int eventType;
    public final PSCPublication publication;
    /**
     * Read only by the download-error and display-error cases; other cases ignore it, so callers
     * can pass null for them.
     */
    public final PSCException exception;
    public final ViewerEventDispatcher dispatcher;

    public final void run() {
        ErrorReporter.getLogger();
        this.publication.getName();
        DeviceTypeHelper.eventName(this.eventType);
        switch (ResultCodeMapper.toOrdinal(this.eventType)) {
            case 0:
                // Each case walks the shared delegate list in registration order; a delegate that
                // adds or removes publication delegates during its callback can make the ArrayList
                // iterator throw ConcurrentModificationException.
                for (PSCViewer.PSCPublicationDelegate delegate : this.dispatcher.publicationDelegates) {
                    delegate.onPublicationDownloadStart(this.publication);
                }
                break;
            case 1:
                for (PSCViewer.PSCPublicationDelegate delegate : this.dispatcher.publicationDelegates) {
                    delegate.onPublicationDownloadProgress(this.publication);
                }
                break;
            case 2:
                for (PSCViewer.PSCPublicationDelegate publicationDelegate1 : this.dispatcher.publicationDelegates) {
                    publicationDelegate1.onPublicationDownloadFinish(this.publication);
                }
                break;
            case 3:
                for (PSCViewer.PSCPublicationDelegate publicationDelegate6 : this.dispatcher.publicationDelegates) {
                    // Every delegate receives the same exception instance.
                    publicationDelegate6.onPublicationDownloadError(this.publication, this.exception);
                }
                break;
            case 4:
                for (PSCViewer.PSCPublicationDelegate publicationDelegate5 : this.dispatcher.publicationDelegates) {
                    publicationDelegate5.onPublicationUpdated(this.publication);
                }
                break;
            case 5:
                for (PSCViewer.PSCPublicationDelegate publicationDelegate4 : this.dispatcher.publicationDelegates) {
                    publicationDelegate4.onPublicationDisplayed(this.publication);
                }
                break;
            case 6:
                for (PSCViewer.PSCPublicationDelegate publicationDelegate7 : this.dispatcher.publicationDelegates) {
                    publicationDelegate7.onPublicationDisplayError(this.publication, this.exception);
                }
                break;
            case 7:
                for (PSCViewer.PSCPublicationDelegate publicationDelegate8 : this.dispatcher.publicationDelegates) {
                    publicationDelegate8.onPublicationReloading(this.publication);
                }
                break;
            case 8:
                for (PSCViewer.PSCPublicationDelegate publicationDelegate9 : this.dispatcher.publicationDelegates) {
                    publicationDelegate9.onPublicationReloaded(this.publication);
                }
                break;
            case 9:
                for (PSCViewer.PSCPublicationDelegate publicationDelegate10 : this.dispatcher.publicationDelegates) {
                    publicationDelegate10.onPublicationBackPressed(this.publication);
                }
                break;
            case 10:
                for (PSCViewer.PSCPublicationDelegate publicationDelegate3 : this.dispatcher.publicationDelegates) {
                    publicationDelegate3.onPublicationClosed(this.publication);
                }
                break;
            // An unmapped ordinal is dropped without notifying any delegate.
            default:
                break;
        }

    }

    /**
     * The argument order differs from postPublicationEvent, which takes eventType first, while
     * this constructor takes publication before eventType.
     */
    public PublicationEventNotifier(ViewerEventDispatcher dispatcher, PSCPublication publication, int eventType, PSCException exception) {
        this.dispatcher = dispatcher;
        this.publication = publication;
        this.eventType = eventType;
        this.exception = exception;
    }
}
