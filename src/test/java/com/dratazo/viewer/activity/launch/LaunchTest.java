/*
 * Checks where the launcher goes after it syncs a channel from the content server that
 * StandIn.start() serves. Two publications open the list. A single publication opens that
 * publication. An empty channel or an unreachable server shows an error dialog with a Retry
 * button. Each test runs the launcher through launch(), which returns the intent of the next
 * started screen, or null when a dialog came first.
 */
package com.dratazo.viewer.activity.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dratazo.viewer.activity.publication.PublicationActivity;
import com.dratazo.viewer.activity.publications.PublicationsActivity;

import contentserver.ContentServer;
import contentserver.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start against the stand-in server: the launcher syncs the channel (the default, or the one
 * a link names) and routes by its publications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandIn.App.class)
public class LaunchTest {
    /**
     * Stays null until a test starts it. A test that fails before starting it leaves it null, and
     * stop() skips it.
     */
    ContentServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * A null link starts the launcher as from the home screen. Any other link becomes the data of
     * a VIEW intent.
     */
    Intent launch(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        if (link == null) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        final Intent[] next = new Intent[1];
        try {
            // getNextStartedActivity removes the intent it returns, so the lambda keeps it in
            // next[0] in the same step that tests it. A dialog ends the wait with next[0] still
            // null.
            StandIn.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                    || ShadowDialog.getLatestDialog() != null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return next[0];
    }

    @Test
    public void routesByTheChannelsPublications() throws Exception {
        server = StandIn.start();
        // The default channel has two publications: the list opens.
        assertEquals(PublicationsActivity.class.getName(), launch(null).getComponent().getClassName());
    }

    @Test
    public void opensTheOnlyPublicationOfALinkedChannel() throws Exception {
        server = StandIn.start();
        Intent next = launch("viewer://open/single");
        assertEquals(PublicationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pub-a", next.getStringExtra("ext_publication_id"));
    }

    @Test
    public void emptyChannelShowsTheErrorWithRetry() throws Exception {
        server = StandIn.start();
        assertErrorWithRetry(launch("viewer://open/empty"), "no publications");
    }

    @Test
    public void serverDownShowsTheErrorAndRetrySyncsAgain() throws Exception {
        // No server is started yet, so the app's URL is the closed loopback port that StandIn.App
        // picked at start-up, and the sync fails.
        assertErrorWithRetry(launch(null), "server could not be reached");
        // StandIn.start() points the shared URL at the new server. The app's resources read that
        // URL on each lookup, so Retry reaches it without a restart.
        server = StandIn.start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        StandIn.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(PublicationsActivity.class.getName(), next[0].getComponent().getClassName());
    }

    void assertErrorWithRetry(Intent next, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both conditions are needed: a started screen would mean the launcher moved on despite
        // the error.
        assertTrue(next == null && dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        // The dialog's text is also the failure message, so a mismatch shows what the dialog
        // actually said.
        assertTrue(message.getText().toString(), message.getText().toString().contains(text));
        assertEquals("Retry", ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
