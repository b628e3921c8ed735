/*
 * Tests PSCProjectFolderActivity's page navigation and the clipboard and gallery tasks it uses,
 * under Robolectric with a plain Application. Each test gets an activity from activity(), which
 * first points AppContext at the application and prepares the asset directory, because AssetFiles
 * paths depend on both. The navigation test puts the Pages recorder in place of the activity's
 * page view and checks the position it is sent to. The other tests write a one-byte file and check
 * what ClipboardCopyTask or ImageGallerySaver hands to the clipboard or to the content resolver.
 */
package com.dratazo.sdk.core.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import app.context.AppContext;
import app.device.AssetFiles;
import app.publication.PublicationSession;
import app.ui.ImageGallerySaver;
import selection.WorldSelector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PSCProjectFolderActivityTest {
    /**
     * Records only the position set on it, so the page scrollToWorld picks can be read back; the
     * other WorldSelector calls do nothing and getCurrentWorldId always returns null.
     */
    static final class Pages extends FrameLayout implements WorldSelector {
        /**
         * -1 means no page has been set yet.
         */
        int position = -1;
        Pages(Context c) { super(c); }
        public int getCurrentPosition() { return position; }
        public void setCurrentPosition(int p) { position = p; }
        public String getCurrentWorldId() { return null; }
        public void refreshCurrentWorld() {}
        public void clear() {}
    }

    /**
     * The activity is built but not created, so none of its lifecycle code runs; tests fill in
     * projectSession and projectView by hand.
     */
    static PSCProjectFolderActivity activity() {
        AppContext.application = RuntimeEnvironment.getApplication();
        AssetFiles.initAssetsDir();
        return Robolectric.buildActivity(PSCProjectFolderActivity.class).get();
    }

    @Test
    public void goToViewShowsThePageOfTheGivenFolder() {
        PSCProjectFolderActivity activity = activity();
        activity.projectSession = new PublicationSession(0, "p");
        activity.projectSession.data = new HashMap<>();
        activity.projectSession.data.put("viewFolderIds", new ArrayList<>(Arrays.asList("fold-a", "fold-b")));
        HashMap<String, Object> worlds = new HashMap<>();
        worlds.put("fold-a", new ArrayList<>(Arrays.asList("world-a")));
        worlds.put("fold-b", new ArrayList<>(Arrays.asList("world-b")));
        activity.projectSession.data.put("worldIds", worlds);
        Pages pages = new Pages(activity);
        activity.projectView = pages;

        // fold-b is the second entry of viewFolderIds, so the expected page is index 1.
        activity.scrollToWorld("fold-b");
        // Idling the main looper runs any work scrollToWorld posted before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pages.position);
    }

    @Test
    public void copyPutsACachedFileAsContentUriAndOtherTextAsText() throws Exception {
        PSCProjectFolderActivity activity = activity();
        File cached = AssetFiles.getFile("img/a.png");
        // The path now names an existing file in the asset cache, which is what makes the first
        // copy below a URI.
        try (FileOutputStream out = new FileOutputStream(cached)) { out.write(1); }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        new ClipboardCopyTask(activity, "img/a.png").run();
        // A text that resolves to a cached file goes on the clip as a content URI, not as its
        // text.
        assertEquals("content", clipboard.getPrimaryClip().getItemAt(0).getUri().getScheme());

        // The same task given text that names no cached file puts plain text on the clip.
        new ClipboardCopyTask(activity, "hello").run();
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void saveStoresTheScriptsFileUnderTheGivenName() throws Exception {
        PSCProjectFolderActivity activity = activity();
        // The script's path /img/a.jpg is read relative to the app's files directory, so the
        // source is written there.
        File source = new File(activity.getFilesDir(), "img/a.jpg");
        source.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(source)) { out.write(1); }

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Writes to the row URI EXTERNAL_CONTENT_URI/1 land in saved, so the bytes the saver
        // copies can be counted.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);

        // As PSCV8Manager's save callback calls it: (activity, fileName, path).
        new ImageGallerySaver(activity, "photo.jpg", "/img/a.jpg").run();
        // The first insert into the resolver holds the values the saver gave the new image row.
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("photo.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // One saved byte matches the one-byte source, so the whole file was copied.
        assertEquals(1, saved.size());
    }
}
