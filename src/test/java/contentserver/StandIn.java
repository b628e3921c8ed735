package contentserver;

import android.os.Looper;

import app.context.AppContext;
import app.device.AssetFiles;
import app.device.DeviceInfo;
import app.network.HostConfig;
import app.session2.UserSession;
import app.viewer2.LocalStorage;
import app.viewer2.ViewerEventDispatcher;

import channel.ChannelManager;

import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.application.Application;
import com.squareup.picasso.PicassoProvider;

import session.SessionManager;

import java.io.File;

import org.robolectric.Robolectric;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the stand-in server on the port of the base URL setting, serving a copy of the
 * sample data (stubs/contentserver/data) that a test may change.
 */
public final class StandIn {
    /** The app's Application, once the singletons of an earlier test are dropped. */
    public static class App extends Application {
        @Override
        public void onCreate() {
            AppContext.application = null;
            PSCViewer.mPandaViewer = null;
            ChannelManager.instance = null;
            app.publication2.PublicationCache.instance = null;
            app.publication.PublicationCache.instance = null;
            SessionManager.instance = null;
            ViewerEventDispatcher.instance = null;
            UserSession.instance = null;
            LocalStorage.instance = null;
            AssetFiles.cacheStore = null;
            // Robolectric has no EGL to ask.
            DeviceInfo.maxTextureSize = 4096;
            super.onCreate();
            // Robolectric creates the manifest's PicassoProvider only when it is queried.
            Robolectric.setupContentProvider(PicassoProvider.class);
        }
    }

    public static ContentServer start() throws Exception {
        Path data = Files.createTempDirectory("content");
        Path sample = new File("stubs/contentserver/data").toPath();
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(sample.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        ContentServer server = new ContentServer(data.toFile());
        server.start(URI.create(HostConfig.getBaseUrl()).getPort());
        return server;
    }

    public static void write(ContentServer server, String name, String text) throws Exception {
        Files.write(new File(server.data, name).toPath(), text.getBytes("UTF-8"));
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
