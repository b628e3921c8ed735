package contentserver;

import android.content.res.Resources;
import android.os.Looper;

import androidx.core.content.FileProvider;

import app.context.AppContext;
import app.device.AssetFiles;
import app.device.DeviceInfo;
import app.session2.UserSession;
import app.viewer2.LocalStorage;
import app.viewer2.ViewerEventDispatcher;

import channel.ChannelManager;

import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.application.Application;
import com.squareup.picasso.PicassoProvider;

import session.SessionManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the stand-in server on a free loopback port, serving a copy of the sample data
 * (stubs/contentserver/data) that a test may change.
 */
public final class StandIn {
    /** The content server's URL that the app's settings give; a closed port until start(). */
    public static String url;

    /**
     * The app's Application, once the singletons of an earlier test are dropped, with its
     * host settings (psc_*_url, psc_popeye_host) pointed at the stand-in (a free port, so parallel runs don't meet).
     */
    public static class App extends Application {
        Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return getResourceEntryName(id).matches("psc_(base|resources|dev)_url|psc_popeye_host") ? url : super.getString(id);
                    }
                };
            }
            return resources;
        }

        @Override
        public void onCreate() {
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                url = "http://127.0.0.1:" + socket.getLocalPort();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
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
            // FileProvider keeps the roots it first resolved, an earlier test's folders.
            try {
                Field roots = FileProvider.class.getDeclaredField("sCache");
                roots.setAccessible(true);
                ((Map<?, ?>) roots.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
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
        url = server.start(0);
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
