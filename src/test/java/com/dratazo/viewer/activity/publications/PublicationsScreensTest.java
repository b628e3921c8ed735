/*
 * Drives the publications list and the screens around it from a real start against a fresh copy of
 * the sample data. start() runs the launcher, builds the list screen it opens, and keeps the list
 * fragment and the activity controller in fields for row() and later steps. Tests then tap rows,
 * menu items, the drawer and the publication settings screen. Every wait goes through waitUntil(),
 * which advances the main looper's clock so that server and download threads can post back.
 * waitFor() picks a started screen's intent out of Robolectric's queue.
 */
package com.dratazo.viewer.activity.publications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;


import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCPublication.PSCPublicationDownloadState;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.dratazo.viewer.activity.publications.menu.NavigationMenuFragment;
import com.dratazo.viewer.activity.publications.publications.PublicationsListFragment;
import com.dratazo.viewer.activity.settings.PublicationSettingsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.concurrent.Callable;

import app.publications2.PublicationViewHolder;
import contentserver.ContentServer;
import dialogkit.DialogAction;
import contentserver.StandIn;
import events.ListenerRegistry;
import search.SearchPopupWindow;
import ui.dialog.DeleteChannelDialogHolder;
import ui.dialog.DeleteDialogHolder;

/** The list, its rows, the drawer and the settings screen, from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandIn.App.class)
public class PublicationsScreensTest {
    private ContentServer server;
    private PublicationsListFragment list;
    /**
     * Kept so a test can pause and resume the list screen, as the drawer test does.
     */
    private ActivityController<PublicationsActivity> controller;

    @Before
    public void startServer() throws Exception {
        // StandIn.App resets the app's other singletons for each test, but not these static lists
        // or the search query. Without clearing them, an earlier test's listeners and search text
        // would still act here.
        ListenerRegistry.getInstance().listeners.clear();
        ListenerRegistry.getInstance().sortFilterListeners.clear();
        SearchPopupWindow.query = "";
        server = StandIn.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void listShowsBothSamplePublicationsWithTheirStates() throws Exception {
        start();
        assertEquals("First publication", row(0).titleView.getText().toString());
        assertEquals("Second publication", row(1).titleView.getText().toString());
        assertEquals(PSCPublicationDownloadState.None, row(1).publication.getDownloadState());
        assertEquals(View.GONE, row(1).actionContainer.getVisibility());
        // Row 1 is not downloaded, so its background state view is expected to be hidden but still
        // take space (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, row(1).backgroundStateView.getVisibility());
    }

    @Test
    public void tapDownloadsWithProgressAndEndsFinished() throws Exception {
        start();
        // A 300 ms delay per file keeps the download running long enough for the Downloading
        // status and the progress bar to be seen.
        server.fileDelayMs = 300;
        row(0).itemContainer.performClick();
        waitUntil(() -> row(0).statusView.getText().toString().startsWith("Downloading")
                && row(0).progressBar.getVisibility() == View.VISIBLE);
        waitUntil(() -> row(0).publication.getDownloadState() == PSCPublicationDownloadState.Finished
                && row(0).backgroundStateView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(0).actionContainer.getVisibility());
    }

    @Test
    public void progressTapCancelsTheDownload() throws Exception {
        start();
        // 3000 ms per file keeps the download in progress when the progress bar is tapped, so the
        // cancel lands mid-download.
        server.fileDelayMs = 3000;
        row(0).itemContainer.performClick();
        waitUntil(() -> row(0).publication.getDownloadState() == PSCPublicationDownloadState.Downloading);
        row(0).progressBar.performClick();
        waitUntil(() -> row(0).publication.getDownloadState() == PSCPublicationDownloadState.None
                && row(0).actionContainer.getVisibility() == View.GONE);
        assertFalse(row(0).publication.isDownloaded());
    }

    @Test
    public void searchNarrowsTheList() throws Exception {
        PublicationsActivity activity = start();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(com.dratazo.resources.R.id.action_search)));
        assertEquals(View.VISIBLE, activity.findViewById(com.dratazo.resources.R.id.publications_background_dim).getVisibility());
        ((EditText) new SearchPopupWindow(activity).getContentView()).setText("second");
        // The lower-case query "second" is expected to match "Second publication", leaving one
        // row.
        waitUntil(() -> list.adapter.getItemCount() == 1);
        assertEquals("Second publication", row(0).titleView.getText().toString());
    }

    @Test
    public void refreshSyncsTheChannel() throws Exception {
        PublicationsActivity activity = start();
        // Both writes go to this test's temporary copy of the data, so later tests start again
        // from the sample's two publications.
        StandIn.write(server, "publications/pub-c.json", "{\"id\":\"pub-c\",\"name\":\"Third publication\",\"folders\":[]}");
        StandIn.write(server, "channels/1.json", "{\"id\":\"1\",\"token\":\"local\",\"name\":\"Demo channel\",\"type\":\"single\","
                + "\"publicationsIds\":[\"pub-a\",\"pub-b\",\"pub-c\"]}");
        activity.onOptionsItemSelected(new RoboMenuItem(com.dratazo.resources.R.id.action_refresh));
        waitUntil(() -> list.adapter.getItemCount() == 3);
        // The new row is expected last, at position 2, matching its place in publicationsIds.
        assertEquals("Third publication", row(2).titleView.getText().toString());
    }

    @Test
    public void drawerSwitchesAndDeletesChannels() throws Exception {
        PublicationsActivity activity = start();
        // A second channel, as a link brings it; the drawer lists it when the screen resumes.
        assertNotNull(PSCViewer.getInstance().getChannel(new JSONObject()
                .put("channel_id", "2").put("channel_token", "local").put("channel_name", "Single publication")));
        controller.pause().resume();
        NavigationMenuFragment menu = (NavigationMenuFragment) activity.getSupportFragmentManager()
                .findFragmentById(com.dratazo.resources.R.id.fragment_navigation_menu);
        waitUntil(() -> menu.channelAdapter.getCount() == 1);
        // getView with no recycled view and no parent builds the entry on its own, which is enough
        // to click it.
        View item = menu.channelAdapter.getView(0, null, null);
        item.performClick();
        // The switch goes back through the launcher with the chosen channel's ID. Running that
        // launcher is what makes channel 2 current.
        Intent launch = waitFor(LauncherActivity.class);
        assertEquals("2", launch.getStringExtra("ext_channel_id"));
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        waitUntil(() -> "2".equals(PSCViewer.getInstance().getCurrentChannel().getId()));

        // A fresh list screen for channel 2. Its drawer is expected to show that channel's
        // settings button.
        PublicationsActivity second = Robolectric.buildActivity(PublicationsActivity.class).setup().get();
        NavigationMenuFragment secondMenu = (NavigationMenuFragment) second.getSupportFragmentManager()
                .findFragmentById(com.dratazo.resources.R.id.fragment_navigation_menu);
        waitUntil(() -> secondMenu.settingsButton.getVisibility() == View.VISIBLE);
        secondMenu.settingsButton.performClick();
        waitUntil(() -> DeleteChannelDialogHolder.dialog != null);
        // Confirming is expected to return to the launcher for channel 1 and remove channel 2 from
        // the viewer's channels.
        DeleteChannelDialogHolder.dialog.get().getActionButton(DialogAction.POSITIVE).performClick();
        Intent back = waitFor(LauncherActivity.class);
        assertEquals("1", back.getStringExtra("ext_channel_id"));
        for (PSCChannel channel : PSCViewer.getInstance().getChannels()) {
            assertFalse("2".equals(channel.getId()));
        }
        Robolectric.buildActivity(LauncherActivity.class, back).setup();
        waitUntil(() -> "1".equals(PSCViewer.getInstance().getCurrentChannel().getId()));
    }

    @Test
    public void settingsClearsTheCacheAndDeletesASharedPublication() throws Exception {
        start();
        // pub-a is downloaded first so that clearing its data has something to remove.
        row(0).itemContainer.performClick();
        waitUntil(() -> row(0).publication.getDownloadState() == PSCPublicationDownloadState.Finished);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicationSettingsActivity.class)
                .putExtra("ext_publication_id", "pub-a");
        PublicationSettingsActivity settings = Robolectric.buildActivity(PublicationSettingsActivity.class, intent).setup().get();
        settings.clearDataButton.performClick();
        // The button stays disabled while clearing runs and is enabled again when it ends, which
        // is what the next wait watches for.
        assertFalse(settings.clearDataButton.isEnabled());
        waitUntil(() -> settings.clearDataButton.isEnabled());
        assertFalse(settings.publication.isDownloaded());

        assertEquals(View.VISIBLE, settings.deleteButton.getVisibility());
        settings.deleteButton.performClick();
        waitUntil(() -> DeleteDialogHolder.dialog != null);
        DeleteDialogHolder.dialog.get().getActionButton(DialogAction.POSITIVE).performClick();
        // A null from getPublication marks pub-a as removed from the viewer.
        waitUntil(() -> PSCViewer.getInstance().getPublication("pub-a") == null);
        // Nobody is signed in: back to the list, reloaded.
        assertTrue(waitFor(PublicationsActivity.class).getBooleanExtra("ext_need_reload", false));
    }

    /** From the launcher to the list showing the default channel's two publications. */
    private PublicationsActivity start() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent intent = waitFor(PublicationsActivity.class);
        controller = Robolectric.buildActivity(PublicationsActivity.class, intent).setup();
        PublicationsActivity activity = controller.get();
        list = (PublicationsListFragment) activity.getSupportFragmentManager()
                .findFragmentById(com.dratazo.resources.R.id.fragment_publications_list);
        // Two items are not enough on their own. The wait also needs row 1 laid out, so row(0) and
        // row(1) return holders, and the recycler enabled.
        waitUntil(() -> list.adapter.getItemCount() == 2 && row(1) != null && list.recyclerView.isEnabled());
        return activity;
    }

    private PublicationViewHolder row(int position) {
        // Returns null for a position that is not laid out yet. Callers inside waitUntil rely on
        // the resulting NullPointerException counting as not ready.
        return (PublicationViewHolder) list.recyclerView.findViewHolderForAdapterPosition(position);
    }

    private Intent waitFor(Class<?> activity) throws Exception {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent next;
            // Drains every started intent, because each call removes one. Only the last intent for
            // the wanted screen is kept; the others are dropped.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (activity.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper, with its clock, while background threads and the server work. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Runs up to 400 rounds. Each round advances the looper clock by 50 ms and sleeps 25 ms,
        // so it gives up after 20 s of looper time and at least 10 s of real time.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (NullPointerException notYet) {
                // a row or view not laid out yet
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}
