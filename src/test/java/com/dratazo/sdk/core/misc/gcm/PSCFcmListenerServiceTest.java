/*
 * Checks that a push message arriving while no activity is in front posts a notification. The test
 * first clears the activity the viewer singleton may still hold, then feeds PSCFcmListenerService
 * a RemoteMessage built from a bundle with a body, a JSON payload and a message id. It then reads
 * the posted notification from Robolectric's NotificationManager shadow and checks three things:
 * its text, the component its tap intent launches, and the world id the service keeps in the
 * static pendingWid.
 */
package com.dratazo.sdk.core.misc.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.device.ActivityHelper;
import app.viewer.SdkViewer;

import com.dratazo.sdk.external.PSCViewer;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PSCFcmListenerServiceTest {
    @Test
    public void aMessageInTheBackgroundShowsANotificationThatOpensTheAppAtTheWorld() {
        // The viewer is a process-wide singleton: no activity of an earlier test is in front.
        if (PSCViewer.getInstance() instanceof SdkViewer && ((SdkViewer) PSCViewer.getInstance()).sdkLoader != null) {
            ((SdkViewer) PSCViewer.getInstance()).sdkLoader.activity = null;
        }
        assertNull(ActivityHelper.getCurrentActivity());
        Bundle bundle = new Bundle();
        bundle.putString("body", "New issue out");
        bundle.putString("payload", "{\"wid\":\"w7\"}");
        bundle.putString("google.message_id", "m1");
        // setupService creates and attaches the service, so onMessageReceived runs on a live
        // service; the payload's JSON carries the world id w7.
        Robolectric.setupService(PSCFcmListenerService.class).onMessageReceived(new RemoteMessage(bundle));

        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under id 1, so the check depends on the service posting
        // with that id.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("New issue out", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap opens the app's own launch component rather than a screen chosen by the message.
        assertEquals(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent(), tap.getComponent());
        // pendingWid is static, so it holds whatever the last handled message left; here that is
        // w7 from the payload.
        assertEquals("w7", PSCFcmListenerService.pendingWid);
    }
}
