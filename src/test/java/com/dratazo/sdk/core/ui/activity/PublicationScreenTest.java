/*
 * End-to-end tests that start the app from its launcher, using the StandIn application and a local
 * ContentServer, and follow the chain of activities to PSCProjectFolderActivity showing the sample
 * publication. Robolectric does not run the activities the app starts, so started() polls the
 * application's queue of started activities until an intent for the wanted class appears, then
 * builds and sets up that activity from it. open() runs the whole path: it starts the server,
 * launches through the deep link, passes PublicationActivity and waits until the cover unit is
 * attached to the folder activity's window. From there the tests tap units, use the summary menu,
 * run script calls, press back or push a newer version, and check where the app ends up.
 */
package com.dratazo.sdk.core.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.crop.ShadowLayout;
import app.device.AssetFiles;
import app.server.LocalServer;
import app.sync.LauncherRefreshTask;
import com.dratazo.sdk.core.ui.activity.menu.PSCProjectFolderMenuFragment;
import app.projectfolder.ProjectFolderSummaryFragment;
import selection.WorldSelector;

import com.dratazo.app.R;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import com.dratazo.viewer.activity.publications.publications.PublicationsListFragment;

import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.dratazo.viewer.activity.publication.PublicationActivity;

import channel.ChannelSyncTest;

import contentserver.ContentServer;
import contentserver.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/** The sample publication opened from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandIn.App.class)
public class PublicationScreenTest {
    /**
     * Set only by tests that start a server, so stop() checks it for null before shutting it.
     */
    ContentServer server;
    PSCProjectFolderActivity activity;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
        // Static state that outlives this test's application.
        LocalServer.instance.stop();
        AssetFiles.cacheStore = null;
    }

    /** Waits for the app to start the given activity, and runs it. */
    static <T extends android.app.Activity> T next(Class<T> type) throws Exception {
        // get() returns the activity once setup has created, started, resumed and shown it.
        return started(type).get();
    }

    static <T extends android.app.Activity> ActivityController<T> started(Class<T> type) throws Exception {
        // A one-element array lets the lambda keep the intent it found, since a local captured by
        // a lambda must be effectively final.
        Intent[] next = new Intent[1];
        StandIn.await(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // getNextStartedActivity removes each intent it returns, so intents for other classes
            // are used up and lost while waiting.
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                next[0] = i;
            }
            return next[0] != null;
        });
        // The activity is built from the intent the app sent, so that intent's extras and data
        // reach it.
        return Robolectric.buildActivity(type, next[0]).setup();
    }

    /** The one-publication channel's link opens the sample publication. */
    PSCProjectFolderActivity open() throws Exception {
        server = StandIn.start();
        launch();
        return opened();
    }

    void launch() {
        // The ACTION_VIEW deep link routes the launcher to the one-publication channel rather than
        // to the publications list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("viewer://open/single"));
        Robolectric.buildActivity(LauncherActivity.class, intent).setup();
    }

    PSCProjectFolderActivity opened() throws Exception {
        // PublicationActivity must be run before the folder activity's start intent appears.
        next(PublicationActivity.class);
        activity = next(PSCProjectFolderActivity.class);
        shows("cover");
        return activity;
    }

    /** Waits until the unit's view is in the activity's window. */
    void shows(String unit) throws Exception {
        StandIn.await(() -> {
            Object view = activity.projectSession.manager.getUnit(unit);
            // A unit counts as shown only once its view exists and belongs to this activity's
            // window, not as soon as the manager has created it.
            return view instanceof View && ((View) view).getRootView() == activity.getWindow().getDecorView();
        });
    }

    @Test
    public void openingTheSampleShowsItsFirstWorld() throws Exception {
        open();
        assertTrue(activity.projectView instanceof ViewGroup);
    }

    @Test
    public void aTapOnAGoToViewUnitShowsTheOtherWorld() throws Exception {
        open();
        ShadowLayout cover = (ShadowLayout) activity.projectSession.manager.getUnit("cover");
        // A tap at 10,10 on the cover runs its go-to-view action, and the next line waits for that
        // action to show back-cover.
        cover.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shows("back-cover");
        // back-cover lies on the second world, so the selector ends on position 1.
        assertEquals(1, ((WorldSelector) activity.projectView).getCurrentPosition());
    }

    @Test
    public void theSummaryListsTheScreensAndATapJumpsToOne() throws Exception {
        open();
        PSCProjectFolderMenuFragment menu = (PSCProjectFolderMenuFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.psc_project_folder_menu_fragment);
        ListView list = ((ProjectFolderSummaryFragment) menu.getChildFragmentManager()
                .findFragmentByTag("psc_m_f_tag")).menuList;
        // The summary has one row per world of the sample, w1 and w2.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("w2", ((TextView) row.findViewById(R.id.psc_project_folder_menu_list_item_name)).getText().toString());
        // Clicking the second row moves to w2, where back-cover is shown.
        row.performClick();
        shows("back-cover");
    }

    @Test
    public void backLeavesToTheList() throws Exception {
        server = StandIn.start();
        // A plain launcher start, unlike launch(), leads to the publications list instead of
        // straight into a publication.
        Robolectric.buildActivity(LauncherActivity.class, new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        PublicationsListFragment list = (PublicationsListFragment) next(PublicationsActivity.class).getSupportFragmentManager()
                .findFragmentById(com.dratazo.resources.R.id.fragment_publications_list);
        PSCPublication publication = PSCViewer.getInstance().getPublication("pub-a");
        // The first tap downloads it, the next opens it.
        list.adapter.clickListener.onPublicationClick(publication, false);
        StandIn.await(() -> publication.getDownloadState() == PSCPublication.PSCPublicationDownloadState.Finished);
        list.adapter.clickListener.onPublicationClick(publication, false);
        opened();

        // The test passes once the folder activity is finishing after back.
        activity.onBackPressed();
        StandIn.await(() -> activity.isFinishing());
    }

    @Test
    public void shareFromTheScriptStartsAChooser() throws Exception {
        open();
        // The script's share call reaches Android as a chooser started from this activity, so the
        // activity's own queue is polled rather than the application's.
        activity.projectSession.manager.evaluateScript("share('Cover', 'https://example.org/')", null);
        StandIn.await(() -> {
            Intent i = shadowOf(activity).getNextStartedActivity();
            return i != null && Intent.ACTION_CHOOSER.equals(i.getAction());
        });
    }

    @Test
    public void aLinkNamingAWorldOpensIt() throws Exception {
        server = StandIn.start();
        // links.json is rewritten so the same deep link also names mobile_world_id w2, the second
        // world.
        StandIn.write(server, "links.json", "{\"viewer://open/single\": {\"channel_id\": \"2\", \"channel_token\": \"local\","
                + " \"publication_id\": \"pub-a\", \"link\": \"viewer://open/single\", \"mobile_world_id\": \"w2\"}}");
        launch();
        next(PublicationActivity.class);
        activity = next(PSCProjectFolderActivity.class);
        // The open succeeds when the selector lands on index 1, the position of w2.
        StandIn.await(() -> activity.projectView != null && ((WorldSelector) activity.projectView).getCurrentPosition() == 1);
    }

    @Test
    public void openUrlOfADocumentHandsItsContentUriToAViewer() throws Exception {
        open();
        activity.projectSession.manager.evaluateScript("openUrl('files/fold-a/images/cover.png', true)", null);
        Intent[] chooser = new Intent[1];
        // The assignment inside the condition keeps the first started intent, whatever its target.
        StandIn.await(() -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The viewer intent is wrapped in the chooser under EXTRA_INTENT.
        Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The content scheme shows the document is handed over through a content provider, not as
        // a file path.
        assertEquals("content", view.getData().getScheme());
    }

    @Test
    public void openingThePublicationOnScreenShowsItsNewerVersionInstead() throws Exception {
        server = StandIn.start();
        launch();
        next(PublicationActivity.class);
        // The controller is kept so this activity can be paused, stopped and destroyed by hand
        // later.
        ActivityController<PSCProjectFolderActivity> first = started(PSCProjectFolderActivity.class);
        activity = first.get();
        shows("cover");
        // The server now describes pub-a with a newer updated_at for fold-a, which the channel
        // sync below picks up.
        StandIn.write(server, "publications/pub-a.json", "{\"id\":\"pub-a\",\"name\":\"First\",\"folders\":[{\"id\":"
                + "\"fold-a\",\"type\":\"mobile\",\"status\":\"prod\",\"updated_at\":\"2024-06-01T10:00:00Z\"}]}");
        ChannelSyncTest.sync(ChannelSyncTest.channel("2", "local"));
        PSCPublication publication = PSCViewer.getInstance().getPublication("pub-a");
        // Update: the launcher routes to the channel's one publication.
        new LauncherRefreshTask().run();
        // The first activity is paused and stopped by hand, as it would be once the launcher comes
        // to the front.
        first.pause().stop();
        next(LauncherActivity.class);
        next(PublicationActivity.class);
        // The old folder activity must finish by itself before it is destroyed and the new one is
        // taken from the queue.
        StandIn.await(() -> first.get().isFinishing());
        first.destroy();
        activity = next(PSCProjectFolderActivity.class);
        shows("cover");
        // The session's time equal to the publication's updated date shows the new screen opened
        // the newer version.
        assertEquals(publication.getUpdatedDate(), activity.projectSession.time);
    }
}
