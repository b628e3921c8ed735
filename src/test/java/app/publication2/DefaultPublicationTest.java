/*
 * Drives a DefaultPublication download end to end against the ContentServer returned by
 * StandIn.start. publication() starts the server, syncs channel 1 so the cache knows pub-a, and
 * registers a proxy delegate that appends each delegate method name to events. The tests then wait
 * on those names or on the download state. One test checks the copied files, the extracted zip and
 * the stored publication map, and that a newer server version replaces the old one. The other
 * cancels a slowed download partway through.
 */
package app.publication2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.device.AssetFiles;
import app.viewer2.ViewerEventDispatcher;

import channel.ChannelSyncTest;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import contentserver.ContentServer;
import contentserver.StandIn;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A publication's download from the content server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandIn.App.class)
public class DefaultPublicationTest {
    /**
     * Started inside publication() and stopped after each test; it is still null if a test failed
     * before starting it.
     */
    ContentServer server;
    final ArrayList<String> events = new ArrayList<>();

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Order matters here. The server must answer before the channel sync, and the sync must finish
     * before pub-a can be found in PublicationCache. The proxy handler returns null whatever
     * events.add answers, so only the recording matters.
     */
    DefaultPublication publication() throws Exception {
        server = StandIn.start();
        ChannelSyncTest.sync(ChannelSyncTest.channel("1", "local"));
        // Records each delegate event by its method name.
        ViewerEventDispatcher.getInstance().publicationDelegates.add((PSCViewer.PSCPublicationDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {PSCViewer.PSCPublicationDelegate.class},
                (proxy, method, args) -> events.add(method.getName()) ? null : null));
        return (DefaultPublication) PublicationCache.getInstance().findPublicationById("pub-a");
    }

    @Test
    public void downloadsTheProjectDataAndResources() throws Exception {
        DefaultPublication publication = publication();
        assertEquals(PSCPublication.PSCPublicationDownloadState.None, publication.getDownloadState());
        publication.download();
        // download runs asynchronously, so StandIn.await polls until the finish event has been
        // recorded.
        StandIn.await(() -> events.contains("onPublicationDownloadFinish"));

        assertTrue(publication.isDownloaded());
        assertEquals(PSCPublication.PSCPublicationDownloadState.Finished, publication.getDownloadState());
        assertEquals(100f, publication.getDownloadingProgress(), 0f);
        // indexOf gives each event's first occurrence, so at least one progress event must follow
        // the first start event.
        assertTrue(events.indexOf("onPublicationDownloadProgress") > events.indexOf("onPublicationDownloadStart"));
        // The local cover under files/fold-a must be byte-identical to the server's copy under
        // folders/fold-a/files.
        assertArrayEquals(Files.readAllBytes(new File(server.data, "folders/fold-a/files/images/cover.png").toPath()),
                Files.readAllBytes(AssetFiles.getFile("files/fold-a/images/cover.png").toPath()));
        // The zipped directory is extracted in place of the zip.
        assertTrue(new File(AssetFiles.getFile("files/fold-a/extracts/page.zip"), "index.html").isFile());
        // The publication map for fold-a is keyed by the model's updatedAt, and the m text of that
        // entry must name the local cover path.
        String m = (String) app.publication.PublicationCache.getInstance().getPublicationMap("fold-a", false)
                .get(publication.getModel().getUpdatedAt()).get("m");
        assertTrue(m.contains("files/fold-a/images/cover.png"));

        // A newer version on the server waits to be downloaded; its download replaces the old one.
        StandIn.write(server, "publications/pub-a.json", "{\"id\":\"pub-a\",\"name\":\"First\",\"folders\":[{\"id\":"
                + "\"fold-a\",\"type\":\"mobile\",\"status\":\"prod\",\"updated_at\":\"2024-06-01T10:00:00Z\"}]}");
        // The re-sync reads the rewritten pub-a.json, so the cached publication learns of the
        // version with the later updated_at.
        ChannelSyncTest.sync(ChannelSyncTest.channel("1", "local"));
        assertTrue(publication.isUpdateWaitingToDownload());
        // Cleared so the await below waits for the second download's finish event, not the one
        // left over from the first.
        events.clear();
        publication.download();
        StandIn.await(() -> events.contains("onPublicationDownloadFinish"));
        assertFalse(publication.isUpdateWaitingToDownload());
        // Only one entry remains in fold-a's map, so the first version's entry was replaced rather
        // than kept beside the new one.
        assertEquals(1, app.publication.PublicationCache.getInstance().getPublicationMap("fold-a", false).size());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        DefaultPublication publication = publication();
        // Delays each file response by 300 ms, so the download is still running when
        // cancelDownload is called.
        server.fileDelayMs = 300;
        PSCException[] error = new PSCException[1];
        // Only onError is overridden, because cancellation is expected to arrive there as a
        // PSCException.
        publication.download(new PSCPublication.PSCPublicationDownloadCallback() {
            @Override
            public void onError(PSCPublication p, PSCException e) {
                error[0] = e;
            }
        }, false);
        StandIn.await(() -> publication.getDownloadState() == PSCPublication.PSCPublicationDownloadState.Downloading);
        publication.cancelDownload();
        StandIn.await(() -> error[0] != null);
        assertEquals(PSCException.PSCExceptionType.CanceledByUser, error[0].getType());
        assertFalse(publication.isDownloaded());
        // After the cancel, the state returns to None instead of staying at Downloading.
        assertEquals(PSCPublication.PSCPublicationDownloadState.None, publication.getDownloadState());
    }
}
