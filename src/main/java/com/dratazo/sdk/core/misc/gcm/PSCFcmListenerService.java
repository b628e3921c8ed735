/*
 * Handles Firebase Cloud Messaging callbacks. A new token restarts the bootstrap and registers the
 * current channel again. For an incoming message, the code takes the text and an optional "wid"
 * from the data entries, falling back to the notification body for the text. If an activity is in
 * the foreground, it gets the text and wid directly. Otherwise a system notification is posted
 * that opens the app, and the wid is left in the static pendingWid.
 */
package com.dratazo.sdk.core.misc.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;

import app.context.AppContext;

import androidx.core.app.NotificationCompat;

import app.bootstrap.BootstrapManager;
import bootstrap.ShowMessageTask;

import channel.ChannelManager;

import com.amazonaws.util.json.JsonUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dratazo.resources.R;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

import app.device.ActivityHelper;
import app.device.MainThreadExecutor;

import java.io.StringReader;
import java.util.Collections;
import java.util.Map;

import reporting.ErrorReporter;

import task.WidTask;

public class PSCFcmListenerService extends FirebaseMessagingService {

    /**
     * Static and shared by all instances. It is set only when a notification is posted with a wid
     * and is never cleared here, so a later message without a wid leaves the old value in place.
     */
    public static String pendingWid = null;

    @Override
    public final void onNewToken(String token) {
        BootstrapManager bootstrapManager = BootstrapManager.getInstance();

        // start() runs before register(), and the token argument itself is not passed on.
        bootstrapManager.start();
        bootstrapManager.register(ChannelManager.getInstance().currentChannel, false);
    }

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        ErrorReporter.defaultReporter();

        Context context = getApplicationContext();
        if (context == null) return;
        if (message == null) return;

        // The string entries, less the keys reserved by the messaging service
        Map<String, String> data = message.getData();

        String messageContent = null;
        String widToOpen = null;

        // Text prefers "body" over "message", and the wid prefers a top-level "wid" over the one
        // inside the JSON "payload". For example, {message:"Hi", payload:"{\"wid\":\"42\"}"} gives
        // the text "Hi" and the wid "42".
        if (!data.isEmpty()) {
            messageContent = data.getOrDefault("body", null);
            widToOpen = data.getOrDefault("wid", null);
            if (messageContent == null) {
                messageContent = data.getOrDefault("message", null);
            }
            if (widToOpen == null) {
                String jsonPayload = data.getOrDefault("payload", null);
                if (jsonPayload != null && !jsonPayload.isEmpty()) {
                    Map hm = jsonPayload.isEmpty()
                            ? Collections.EMPTY_MAP
                            : JsonUtils.jsonToMap(new StringReader(jsonPayload));
                    if (hm != null) {
                        widToOpen = (String) hm.get("wid");
                    }
                }
            }
        }

        if (messageContent == null) {
            // Fall back to the text of the notification part of the message
            RemoteMessage.Notification fcm = message.getNotification();

            if (fcm != null) {
                messageContent = fcm.getBody();
            }
        }

        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) return;

        PendingIntent pendingIntent = null;
        // Foreground path: no notification is posted and pendingWid is not set. If there is text,
        // the dialog task is posted to the main thread along with widTask. If not, widTask runs at
        // once on this thread.
        Activity currentActivity = ActivityHelper.getCurrentActivity();
        if (currentActivity != null) {
            WidTask widTask = new WidTask(4, widToOpen);
            if (messageContent != null) {
                MainThreadExecutor.execute(new ShowMessageTask(currentActivity, messageContent, widTask));
            } else {
                widTask.run();
            }
            return;
        }

        Intent intent = null;

        if (ActivityHelper.getProjectActivity() == null) {
            // getLaunchIntentForPackage can return null when the package has no launcher activity,
            // and that case ends the method below.
            intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent(context, PSCProjectFolderActivity.class);
        }

        if (intent == null) return;

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent. FLAG_IMMUTABLE is required from Android 12 on.
        pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The intent carries no extras, so the wid reaches the opened activity only through this
        // static field.
        if (widToOpen != null) {
            PSCFcmListenerService.pendingWid = widToOpen;
        }

        if (pendingIntent != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            ApplicationInfo applicationInfo = null;

            try {
                // Any failure here leaves applicationInfo null, which selects the bundled icon and
                // the fixed title below.
                applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            } catch (Exception ignored) {
            }

            int iconId;
            String notificationTitle;

            if (applicationInfo != null) {
                iconId = applicationInfo.icon;
                notificationTitle = (String) packageManager.getApplicationLabel(applicationInfo);
            } else {
                iconId = R.drawable.psc_icon_info40dp;
                notificationTitle = ":-)";
            }

            if (notificationManager != null) {
                String channelId = AppContext.getNotificationChannelId();

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

                builder.setSmallIcon(R.drawable.psc_icon_info40dp);
                // The app icon appears only as the large icon. The small icon is always the
                // bundled drawable.
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId));
                builder.setContentTitle(notificationTitle);
                // messageContent may still be null, which posts a notification with only a title.
                builder.setContentText(messageContent);

                // -1 turns on every default bit: sound, vibration and lights (which sets FLAG_SHOW_LIGHTS).
                builder.setDefaults(-1);

                String channelName = notificationTitle;
                // The importance is used only when the channel is created on Android O and later,
                // so 0 never takes effect.
                int importance = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                }

                builder.setPriority(Notification.PRIORITY_DEFAULT);
                builder.setContentIntent(pendingIntent);
                builder.setAutoCancel(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel whose id already exists updates only its name and leaves
                    // the user's importance setting as it was.
                    notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
                }

                // The fixed id 1 means each new notification replaces the one still shown.
                notificationManager.notify(1, builder.build());
            }
        }
    }
}
