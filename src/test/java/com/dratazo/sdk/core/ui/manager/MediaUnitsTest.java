/*
 * Drives media units created by a recording UnitManager and checks the script calls they would
 * send, along with their playback state. Each unit is set up through createUnit, setProperty and
 * invokeMethod, just as the script would do it. Robolectric's shadow media player and main looper
 * supply the clock: idle advances the looper so posted work and timers run, and sent then searches
 * the recorded scripts for an expected call. setUp opens publication "p". tearDown destroys any
 * manager a test hung on that session and then clears the current publication. The PDF tests swap
 * the platform PDF engine for PdfEngine, which reads page sizes from the file's text.
 */
package com.dratazo.sdk.core.ui.manager;

import static com.dratazo.sdk.core.ui.manager.ScriptRecorder.list;
import static com.dratazo.sdk.core.ui.manager.ScriptRecorder.map;
import static com.dratazo.sdk.core.ui.manager.ScriptRecorder.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import app.crop.AudioView;
import app.crop.ShadowLayout;
import app.crop.TimeBasedView;
import app.publication.PublicationSession;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.activity.video.PSCVideoViewActivity;
import contentserver.ContentServer;
import contentserver.StandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The media units as the script makes and drives them through UnitManager. */
@RunWith(RobolectricTestRunner.class)
public class MediaUnitsTest {
    /**
     * Synchronized because the audio unit polls its position on its own timer thread and may add
     * scripts there while the test thread reads the list.
     */
    private final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    private UnitManager manager;
    private PublicationSession session;

    @Before
    public void setUp() {
        manager = ScriptRecorder.manager(scripts);
        session = ScriptRecorder.openPublication();
    }

    @After
    public void tearDown() {
        // Only the screenshot and full-screen video tests attach a PSCV8Manager to the session;
        // destroying and clearing it here keeps it from reaching the next test.
        if (session.manager != null) {
            session.manager.destroy();
            session.manager = null;
        }
        ScriptRecorder.closePublication();
    }

    /**
     * Matches on a substring, so a test can wait for a fragment such as "'MARKER'". Iterating a
     * synchronized list has to hold its lock by hand, which is why the loop sits inside the block.
     */
    private boolean sent(String script) {
        synchronized (scripts) {
            for (String s : scripts) if (s.contains(script)) return true;
        }
        return false;
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due in that time,
     * including the units' posted timer ticks.
     */
    private static void idle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    @Test
    public void aTimerFiresItsMarkersAndFollowsItsSyncedTime() {
        manager.createUnit("tm", props("unit", "timer"));
        TimeBasedView timer = (TimeBasedView) manager.getUnit("tm");
        manager.setProperty("tm", "duration", 2);
        // Marker m1 sits at 1 s, so the 1.5 s of looper time below carries the 2 s timer past it.
        manager.setProperty("tm", "markers", map("m1", map("data", 1)));
        manager.invokeMethod("tm", "play", list());
        idle(1500);
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('tm', 'OBJECT_PLAYED')"));
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('tm', 'MARKER', ['m1'])"));
        manager.invokeMethod("tm", "pause", list());
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('tm', 'OBJECT_PAUSED')"));
        // Half of the timer's one run of 2 s, as a linked unit sends it.
        timer.setPropertyValue("time", 50, true);
        // The timer keeps time in milliseconds: 50 out of 100 of a 2000 ms run gives 1000.
        assertEquals(1000, timer.time);
    }

    @Test
    public void aPausedTimerSeeksWithinItsRunAndKeepsItsPosition() {
        manager.createUnit("tm", props("unit", "timer"));
        TimeBasedView timer = (TimeBasedView) manager.getUnit("tm");
        manager.setProperty("tm", "duration", 2);
        manager.setProperty("tm", "repeatCount", 2);
        // Worked through: 4.5 s plus the 0.2 s forward is 4.7 s. With 2 s runs, that falls in run
        // index 2 (zero-based), at 4.7 − 4 = 0.7 s, which the asserts expect as 2 and 700 ms.
        manager.setProperty("tm", "time", 4.5);
        manager.invokeMethod("tm", "forward", list(0.2));
        manager.invokeMethod("tm", "pause", list());
        // The third run of 2 s, 0.7 s in; pausing while paused keeps it.
        assertEquals(2, timer.iteration);
        assertEquals(700, timer.pausedTime);
    }

    @Test
    public void anAudioReportsPlayPauseMarkerAndEnd() throws Exception {
        String url = "http://media.test/a.mp3";
        // Registers the URL with the shadow player as a 2000 ms clip with no preparation delay, so
        // it is ready at once. It is keyed by a context and Uri source, matching how the audio
        // opens it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        manager.createUnit("au", props("unit", "audio"));
        AudioView audio = (AudioView) manager.getUnit("au");
        manager.setProperty("au", "markers", map("m1", map("data", 0.5)));
        manager.invokeMethod("au", "retrieveSource", list(map("data", url, "external", true, "local", false)));
        // The unit is never added to a window in this test, so onShow is called on it by hand.
        audio.onShow();
        manager.invokeMethod("au", "play", list());
        idle(10);
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('au', 'OBJECT_PLAYED')"));
        // Moves the player's clock 1 s, past the 0.5 s marker. The MARKER call comes from the poll
        // on another thread, so the loop below waits up to 40 × 50 ms = 2 s of real time for it.
        idle(1000);
        // The position is polled on the unit's own timer thread.
        for (int i = 0; i < 40 && !sent("'MARKER'"); i++) Thread.sleep(50);
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('au', 'MARKER', ['m1'])"));
        manager.invokeMethod("au", "pause", list());
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('au', 'OBJECT_PAUSED')"));
        // A linked unit's "markers" value seeks to its marker.
        audio.setPropertyValue("markers", 100, true);
        idle(10);
        // With one marker, the linked value lands on m1, and its 0.5 s becomes the 500 ms
        // position.
        assertEquals(500, audio.mediaPlayer.getCurrentPosition());
        manager.invokeMethod("au", "play", list());
        // From 500 ms, 2000 ms of looper time runs past the 2000 ms end, so OBJECT_END must have
        // been sent.
        idle(2000);
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('au', 'OBJECT_END')"));
    }

    @Test
    public void anAudioWithoutMarkersIgnoresALinkedMarkersValue() {
        // There is no assertion: the test passes as long as this call throws nothing when no
        // markers were ever set.
        manager.createUnit("au", props("unit", "audio"));
        ((AudioView) manager.getUnit("au")).setPropertyValue("markers", 50, true);
    }

    @Test
    public void aScreenshotWritesAJpegAndNamesItToTheScript() throws Exception {
        org.robolectric.android.controller.ActivityController<PSCProjectFolderActivity> screen =
                Robolectric.buildActivity(PSCProjectFolderActivity.class);
        PSCProjectFolderActivity activity = screen.get();
        // The session from setUp gets a manager holding this activity; tearDown destroys it
        // afterwards.
        session.manager = new PSCV8Manager("p", "[{\"folders\":[]}]", null);
        session.manager.activity = activity;
        FrameLayout root = new FrameLayout(activity);
        activity.getWindow().setContentView(root);
        screen.visible();
        manager.createUnit("pic", props("unit", "unit"));
        ShadowLayout pic = (ShadowLayout) manager.getUnit("pic");
        pic.setBackgroundColor(0xFF00FF00);
        // The root is measured and laid out by hand so the green unit has its 50 x 40 size by the
        // time it is captured.
        root.addView(pic, new FrameLayout.LayoutParams(50, 40));
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 400);
        manager.createUnit("shot", props("unit", "screenshot"));
        manager.setProperty("shot", "target", "pic");
        manager.invokeMethod("shot", "capture", list());
        // Gives the capture 100 ms of looper time to write its file and report the path.
        idle(100);
        // The prefix ends with "['/", so only a call whose first argument is a path starting with
        // a slash matches.
        String prefix = "window.core.triggerFunction('shot', 'capturedPhoto', ['/";
        String call = null;
        // If several captured calls were recorded, the last one wins.
        for (String s : scripts) if (s.startsWith(prefix)) call = s;
        assertTrue(scripts.toString(), call != null);
        // Starts one character early to keep the leading slash and stops at the closing quote; for
        // example "…['/a.jpg']" yields "/a.jpg", which is then resolved under the app's files
        // directory.
        String path = call.substring(prefix.length() - 1, call.indexOf("'", prefix.length()));
        File jpeg = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
        byte[] head = new byte[2];
        try (java.io.FileInputStream in = new java.io.FileInputStream(jpeg)) {
            assertEquals(2, in.read(head));
        }
        // Every JPEG file starts with the bytes FF D8, so these two bytes show the capture was
        // written as a JPEG.
        assertEquals("ffd8", String.format("%02x%02x", head[0], head[1]));
    }

    @Test
    public void aSequenceShowsTheFrameForATime() throws Exception {
        app.device.AssetFiles.initAssetsDir();
        String dir = app.device.AssetFiles.getCachedPath("seq");
        new File(dir).mkdirs();
        // Frame i is 4 + i pixels wide (4 to 8), so the width of the drawable on screen tells
        // which frame is showing.
        for (int i = 0; i < 5; i++) {
            android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(4 + i, 4, android.graphics.Bitmap.Config.ARGB_8888);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(dir + "/f" + i + ".png")) {
                frame.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // The metadata gives 5 frames and the name pattern f%d, matching the f0 to f4 files
        // written above.
        manager.createUnit("sq", props("unit", "sequence", "resourceData", map("urls", map("data", "seq",
                "metadata", map("size", 5, "composition", "f%d")), "ImageWidth", 10, "ImageHeight", 10)));
        app.crop.FrameSequenceView sequence = (app.crop.FrameSequenceView) manager.getUnit("sq");
        manager.setProperty("sq", "transform", map("width", 100, "height", 100, "left", 0, "top", 0));
        manager.setProperty("sq", "duration", 4);
        sequence.onShow();
        // Two frames of 0.8 s forward: 1.6 s of 4 s over frames 0..4 shows frame 2.
        manager.invokeMethod("sq", "forward", list(2));
        assertEquals(2, sequence.currentFrame);
        android.widget.ImageView shown = (android.widget.ImageView) sequence.frameRenderer;
        // Frame 2 was written 4 + 2 = 6 pixels wide.
        assertEquals(6, shown.getDrawable().getIntrinsicWidth());
    }
    @Test
    public void anAnimationPlays() throws Exception {
        app.device.AssetFiles.initAssetsDir();
        // A 10 x 10 animation with no layers, running from frame 0 to frame 30 at 30 frames per
        // second, written where the "anim.json" resource is looked up.
        java.nio.file.Files.write(new File(app.device.AssetFiles.getCachedPath("anim.json")).toPath(),
                "{\"v\":\"5.5.0\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":10,\"h\":10,\"layers\":[]}".getBytes());
        manager.createUnit("lt", props("unit", "bodymovin", "resourceData", map("urls", map("data", "anim.json"))));
        app.crop.AnimationView animation = (app.crop.AnimationView) manager.getUnit("lt");
        // Setting the unit as the content of a started activity attaches it to a window before
        // onShow.
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(animation);
        animation.onShow();
        // Loading finishes asynchronously. Each of up to 50 rounds sleeps 20 ms of real time and
        // then runs 10 ms of looper time, stopping once frames are known.
        for (int i = 0; i < 50 && animation.frameCount == 0; i++) {
            Thread.sleep(20);
            idle(10);
        }
        assertTrue(animation.frameCount > 0);
        manager.invokeMethod("lt", "sendEvent", list("play"));
        assertTrue(animation.getIsPlaying());
        // Half a second of looper time at 30 frames per second should move the animation past
        // frame 0.
        idle(500);
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('lt', 'OBJECT_PLAYED')"));
        assertTrue(String.valueOf(animation.currentFrame), animation.currentFrame > 0);
    }
    @Test
    public void aVideoReportsPlayPauseMarkerAndEnd() {
        String url = "http://media.test/v.mp4";
        // Registered under the plain URL string, unlike the audio and full-screen tests, which key
        // theirs by context and Uri. The video is 5000 ms long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        manager.createUnit("vp", props("unit", "videoplayer", "properties", map("isControls", false)));
        app.crop.VideoObject video = (app.crop.VideoObject) manager.getUnit("vp");
        manager.setProperty("vp", "source", map("ressourceVideo", list(map("data", url, "external", true, "local", false))));
        manager.invokeMethod("vp", "play", list());
        idle(10);
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('vp', 'OBJECT_PLAYED')"));
        assertTrue(video.videoView.isPlaying());
        // Toggling while playing pauses, and the pause is reported at once, without idling.
        manager.invokeMethod("vp", "togglePlayPause", list());
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('vp', 'OBJECT_PAUSED')"));
        assertEquals(false, video.videoView.isPlaying());
        // A linked unit's "markers" value picks the last of two markers and seeks to it.
        manager.setProperty("vp", "markers", map("m1", map("data", 1), "m2", map("data", 3)));
        video.setPropertyValue("markers", 100, true);
        idle(10);
        // m2 is at 3 s, so the seek lands on 3000 ms.
        assertEquals(3000, video.videoView.getCurrentPosition());
        manager.invokeMethod("vp", "play", list());
        // From 3000 ms, 2500 ms of looper time passes the 5000 ms end.
        idle(2500);
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('vp', 'OBJECT_END')"));
    }

    @Test
    public void aFullScreenVideoOpensItsScreenAndReportsItsClosing() {
        String url = "http://media.test/f.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The project activity is built but never started; it only needs to start the video screen
        // for a result.
        PSCProjectFolderActivity activity = Robolectric.buildActivity(PSCProjectFolderActivity.class).get();
        session.manager = new PSCV8Manager("p", "[{\"folders\":[]}]", null);
        session.manager.activity = activity;
        activity.projectSession = session;
        manager.createUnit("fv", props("unit", "video", "resources", map("ressourceVideo", list(map("data", url, "external", true, "local", false)))));
        // The project screen hands its results to its units.
        session.manager.units.put("fv", manager.getUnit("fv"));
        // Opening reports OBJECT_OPENED and starts the video screen for a result on the project
        // activity.
        manager.invokeMethod("fv", "open", list());
        idle(10);
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('fv', 'OBJECT_OPENED')"));
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        // Runs the screen that was started, using the very intent it was given, so its video view
        // has received the URL.
        PSCVideoViewActivity screen = Robolectric.buildActivity(PSCVideoViewActivity.class, opened).setup().get();
        assertEquals(url, Shadows.shadowOf(screen.videoView).getVideoURIString());
        manager.invokeMethod("fv", "close", list());
        assertTrue(screen.isFinishing());
        // OBJECT_CLOSED is only expected once the cancelled result comes back to the project
        // activity, not when close finishes the screen.
        Shadows.shadowOf(activity).receiveResult(opened, Activity.RESULT_CANCELED, null);
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('fv', 'OBJECT_CLOSED')"));
    }

    /**
     * The smallest text PdfEngine accepts: it starts with %PDF and has one page dictionary with a
     * MediaBox of 0 0 200 100. That gives a page 200 wide and 100 high.
     */
    private static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Pages /Kids [2 0 R] /Count 1 >> endobj\n"
            + "2 0 obj << /Type /Page /Parent 1 0 R /MediaBox [0 0 200 100] >> endobj\n%%EOF\n";

    /** Shows a PDF unit of the url and waits for its one page. */
    private app.crop.MediaContentView showPdf(String url) throws Exception {
        manager.createUnit("doc", props("unit", "html", "mainUrl", url));
        app.crop.MediaContentView pdf = (app.crop.MediaContentView) manager.getUnit("doc");
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(pdf);
        pdf.onShow();
        // Returns only once the unit has a player and exactly one page view.
        StandIn.await(() -> pdf.player != null && pdf.player.pages.getChildCount() == 1);
        return pdf;
    }

    @Test
    @Config(shadows = PdfEngine.class)
    public void aPdfDownloadsAndShowsItsPage() throws Exception {
        ContentServer server = StandIn.start();
        try {
            // The server stores the file under folders/fold-a/files, and the unit requests it as
            // /files/fold-a/doc.pdf.
            StandIn.write(server, "folders/fold-a/files/doc.pdf", PDF);
            app.crop.MediaContentView pdf = showPdf(StandIn.url + "/files/fold-a/doc.pdf");
            android.graphics.Bitmap page = ((android.graphics.drawable.BitmapDrawable)
                    ((android.widget.ImageView) pdf.player.pages.getChildAt(0)).getDrawable()).getBitmap();
            // The page is 200 by 100, so whatever scale it is drawn at, its height is half its
            // width.
            assertEquals(page.getWidth() / 2, page.getHeight());
        } finally {
            server.stop();
        }
    }

    @Test
    @Config(shadows = PdfEngine.class)
    public void aPdfThatFailsToDownloadShowsTheCopyDownloadedBefore() throws Exception {
        ContentServer server = StandIn.start();
        try {
            // Only a local copy is written; the server holds no such file. The test's only check
            // is the wait inside showPdf for one page. ISO-8859-1 writes one byte per character,
            // which is how PdfEngine reads it back.
            java.nio.file.Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.pdf").toPath(), PDF.getBytes("ISO-8859-1"));
            showPdf(StandIn.url + "/files/fold-a/gone.pdf");
        } finally {
            server.stop();
        }
    }

    /** The device's PDF engine (native pdfium, which Robolectric lacks): pages and sizes read from the file. */
    @Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
    public static class PdfEngine {
        /**
         * One {width, height} entry per page, in file order.
         */
        private final List<int[]> pages = new ArrayList<>();

        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws java.io.IOException {
            String text = new String(new java.io.FileInputStream(input.getFileDescriptor()).readAllBytes(), "ISO-8859-1");
            java.util.regex.Matcher page = java.util.regex.Pattern.compile(
                    "/Type\\s*/Page\\b[^>]*/MediaBox\\s*\\[\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)").matcher(text);
            while (page.find()) {
                pages.add(new int[] {Integer.parseInt(page.group(3)) - Integer.parseInt(page.group(1)),
                        Integer.parseInt(page.group(4)) - Integer.parseInt(page.group(2))});
            }
            // Text without the %PDF header, or without any page the regex can read, is refused
            // with an IOException after the scan.
            if (!text.startsWith("%PDF") || pages.isEmpty()) throw new java.io.IOException("not a PDF");
        }

        @Implementation
        protected int getNumPages() {
            return pages.size();
        }

        @Implementation
        protected int getPageWidth(int index) {
            // An index past the pages found throws IndexOutOfBoundsException.
            return pages.get(index)[0];
        }

        @Implementation
        protected int getPageHeight(int index) {
            return pages.get(index)[1];
        }

        @Implementation
        protected void retainPage(int index) {
        }

        @Implementation
        protected void releasePage(int index) {
        }

        /**
         * Draws nothing: the bitmap keeps its initial pixels, so the tests can check only its
         * size.
         */
        @Implementation
        protected void renderPage(int index, android.graphics.Bitmap bitmap, android.graphics.Rect clip, android.graphics.Matrix transform,
                RenderParams params, boolean forPrint) {
        }

        @Implementation
        protected void ensurePdfDestroyed() {
        }
    }
}
