/*
 * Starting screen that picks a channel and sends the user to one publication, the publication
 * list, or an error dialog. When colors are ready, the viewer is initialized. Separately, onStart
 * either sets empty deep-link metadata or fetches it asynchronously. Both paths call
 * resolveChannel only if readyToRoute is already true, and this class only reads that flag.
 * resolveChannel picks a channel, loadChannelThenRoute loads it on a background thread, and
 * routeToContent chooses the destination.
 */
package com.dratazo.viewer.activity.launch;

import app.core.ConnectivityUtil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.loading.BaseLoadingActivity;
import app.loading.FullscreenLoadingActivity;
import app.sync.ChannelSwitchTask;
import app.sync.ErrorMessages;
import app.viewer.SdkViewer;

import com.dratazo.phxG2GzMv.R;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publication.PublicationActivity;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import com.dratazo.viewer.application.Application;

import callback.GestureDispatcher;

import deeplink.LinkMetadataProvider;

import routing.ContentLayer;
import routing.DefaultChannelRoute;

import java.util.ArrayList;

import org.json.JSONObject;

import ui.dialog.ErrorDialog;

import startup.ViewerInitCallback;

public class LauncherActivity extends FullscreenLoadingActivity {
    public static final int DEFAULT_INDEX = 0;

    public JSONObject linkMetadata = null;

    public boolean readyToRoute = false;

    /**
     * A publication named by the link metadata and present in the channel wins. Otherwise, a
     * channel with exactly one publication that is not of Multiple type opens that publication.
     * With zero publications, or a null channel (which leaves pubs empty and the type Unknown), an
     * error dialog is shown and the launcher stays open. In every other case the list is
     * relaunched when nothing is displayed or the channel is Multiple, and the launcher finishes.
     * Example: two publications, a non-Multiple type, nothing selected and one publication on
     * screen, so the launcher just finishes.
     */
    public static void routeToContent(LauncherActivity activity, PSCChannel channel,
                                      JSONObject linkMetadata) {
        if (!activity.isFinishing()) {
            ArrayList<PSCPublication> pubs = new ArrayList<>();
            PSCChannel.PSCChannelType type = PSCChannel.PSCChannelType.Unknown;

            PSCPublication selectedPub = PSCViewer.getInstance()
                    .getPublication(linkMetadata);
            PSCPublication currentPub = PSCViewer.getInstance()
                    .getCurrentDisplayingPublication();

            if (channel != null) {
                pubs = channel.getPublications();
                type = channel.getType();
            }

            if ((selectedPub != null && pubs.contains(selectedPub)) ||
                    (pubs.size() == 1 && type != PSCChannel.PSCChannelType.Multiple)) {
                PublicationActivity.startPublicationActivity(
                    selectedPub != null && pubs.contains(selectedPub) ?
                            selectedPub : pubs.get(DEFAULT_INDEX), false
                );
                activity.finish();
            } else if (pubs.size() <= 1 &&
                    type != PSCChannel.PSCChannelType.Multiple) {
                activity.showErrorDialog(
                        channel, linkMetadata, PSCHelper.RESOURCE().getString(
                                R.string.error_message_no_publications
                        )
                );
            } else {
                if (currentPub == null || type == PSCChannel.PSCChannelType.Multiple) {
                    PublicationsActivity.launchWithReload();
                }
                activity.finish();
            }
        }
    }

    /**
     * The skip flag makes onStart route without a deep-link fetch. The channel id extra later
     * overrides the channel chosen in resolveChannel, and history false suppresses the transition
     * animation.
     */
    public static void launchWithChannel(PSCChannel channel, boolean history) {
        Context context = Application.instance.getContext();
        Intent i = new Intent(context, LauncherActivity.class);

        // Skips fetching link metadata
        i.putExtra("skipLinkMetadata", true);

        if (!history) {
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        if (channel != null) {
            i.putExtra(
                    PSCHelper.RESOURCE().getString(R.string.ext_channel_id),
                    channel.getId()
            );
        }
        context.startActivity(i);
    }

    @Override
    public final void onColorsReady() {
        // The viewer's initialized flag is read before this initialize call and handed to the
        // callback.
        final boolean initialized = ((SdkViewer)PSCViewer.getInstance()).initialized;

        PSCViewer.getInstance().initialize(
                this,
                new ViewerInitCallback(this, initialized)
        );
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is a static field on the base class, so turning it off here affects other
        // loading activities as well.
        BaseLoadingActivity.fullscreenEnabled = false;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes the next onStart and resolveChannel read the new
        // extras and data instead of those from the first launch.
        setIntent(intent);
    }

    public final String getMagicTokenFromIntent() {
        Uri intentData = getIntent().getData();
        if (intentData != null) {
            String intentValue = intentData.toString();

            String allowedScheme = PSCHelper
                    .RESOURCE()
                    .getString(R.string.branch_scheme);

            String callbackStr = "__MagicTokenCallback_";
            if (allowedScheme != null &&
                    intentValue.startsWith(allowedScheme + "://") &&
                    intentValue.contains(callbackStr)) {
                String callbackId = intentValue.substring(
                        intentValue.lastIndexOf("/") + 1
                );
                if (!callbackId.isEmpty()) {
                    return callbackId;
                }
            }
        }
        return null;
    }

    @Override
    public final void onStart() {
        super.onStart();
        final boolean initialized = ((SdkViewer)PSCViewer.getInstance()).initialized;

        // The fetch is skipped when the launching intent asked for it, when the device is offline,
        // or when the intent carries a magic-token callback.
        boolean skipDeepLink = (
                getIntent().getBooleanExtra("skipLinkMetadata", false)
        ) || !ConnectivityUtil.isConnected() ||
                getMagicTokenFromIntent() != null;
        // A launcher-category start with an already initialized viewer also skips the fetch and
        // uses empty metadata.
        if (skipDeepLink || (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && initialized)) {
            linkMetadata = new JSONObject();
            // An initialized viewer has already called back (in super.onStart), before the
            // metadata was set: route now, as the fetch callback would.
            if (readyToRoute) {
                resolveChannel(linkMetadata);
            }
        } else {
            // Stays null until the fetch returns, so nothing routes on metadata from an earlier
            // start.
            linkMetadata = null;
            LinkMetadataProvider.getInstance().fetch(this, (JSONObject jsonObject) -> {
                linkMetadata = jsonObject;
                // The fetch completes asynchronously, and a finishing activity must not start
                // routing or show dialogs.
                if (LauncherActivity.this.isFinishing()) {
                    return;
                }
                if (readyToRoute) {
                    resolveChannel(linkMetadata);
                }
            });
        }
    }

    /**
     * Loads the channel through ChannelSwitchTask on a background thread. Both success and failure
     * end in routeToContent, except a failure on a new channel, which shows the error dialog with
     * a message built from the error.
     */
    public final void loadChannelThenRoute(
            PSCChannel channel,
            JSONObject linkMetadata
    ) {
        GestureDispatcher user = new GestureDispatcher() {
            @Override
            public void onChannelLoaded(PSCChannel channel) {
                LauncherActivity.routeToContent(
                        LauncherActivity.this,
                        channel,
                        linkMetadata
                );
            }

            @Override
            public void onChannelError(PSCChannel channel, PSCException error) {
                // A failure on a channel that is not new still goes to routeToContent with
                // whatever publications that channel reports.
                if (channel.isNew()) {
                    String errorMessage = ErrorMessages.getErrorMessage(error);
                    LauncherActivity.this.showErrorDialog(channel, linkMetadata, errorMessage);
                } else {
                    LauncherActivity.routeToContent(
                            LauncherActivity.this,
                            channel,
                            linkMetadata
                    );
                }
            }
        };
        PSCHelper.THREAD().runOnBackgroundThread(
                new ChannelSwitchTask(channel, user)
        );
    }

    /**
     * Chooses the channel from the link metadata first, then the current channel, then the default
     * channel. A channel id extra in the intent overrides all of these, but only when it resolves
     * to a channel. On phones, non-empty mobile_channel_id and mobile_channel_token replace
     * channel_id and channel_token before the lookup, which changes the caller's object. Example:
     * metadata with channel_id A and a mobile id B, on a phone, looks up B.
     */
    public final void resolveChannel(JSONObject linkMetadata) {
        String channelIdExtra = getIntent().getStringExtra(
                PSCHelper.RESOURCE().getString(
                        R.string.ext_channel_id
                )
        );
        PSCChannel channel = null;

        if (linkMetadata != null) {
            // Any exception, such as a ClassCastException from a non-string mobile value, leaves
            // channel null so the fallbacks below apply.
            try {
                if (!PSCHelper.DEVICE().isTablet()) {
                    String mobileChId = linkMetadata.has("mobile_channel_id")
                            ? (String)linkMetadata.get("mobile_channel_id")
                            : null;
                    String mobileChToken = linkMetadata.has("mobile_channel_token")
                            ? (String)linkMetadata.get("mobile_channel_token")
                            : null;
                    if (mobileChId != null && mobileChToken != null
                            && mobileChId.length() > 0 && mobileChToken.length() > 0) {
                        linkMetadata.put("channel_id", mobileChId);
                        linkMetadata.put("channel_token", mobileChToken);
                    }
                }
                channel = PSCViewer.getInstance().getChannel(linkMetadata);
            } catch (Exception ignore) {}
        }

        if (channel == null) {
            channel = PSCViewer.getInstance().getCurrentChannel();
        }
        if (channel == null) {
            channel = PSCViewer.getInstance().getDefaultChannel();
        }
        if (channelIdExtra != null) {
            PSCChannel intentChannel = PSCViewer
                    .getInstance().getChannel(channelIdExtra);
            if (intentChannel != null) {
                channel = intentChannel;
            }
        }

        // channel can still be null here when the viewer has no current or default channel, and it
        // is passed on unchanged.
        this.loadChannelThenRoute(
                channel,
                linkMetadata
        );
    }

    /**
     * Hides progress and offers a retry for the given channel. A second option routing to the
     * default channel is added only when a default exists and differs from the current channel.
     */
    public final void showErrorDialog(
            PSCChannel channel,
            JSONObject linkMetadata,
            String errorMessage
    ) {
        if (isFinishing()) {
            return;
        }

        PSCChannel curChannel = PSCViewer.getInstance().getCurrentChannel();
        PSCChannel defaultChannel = PSCViewer.getInstance().getDefaultChannel();

        setProgressVisible(false);

        DefaultChannelRoute channelHandler = (defaultChannel != null) &&
                (!defaultChannel.isEqual(curChannel)) ? new DefaultChannelRoute(
                this,
                defaultChannel,
                linkMetadata,
                2
        ) : null;

        ContentLayer retryHandler = new ContentLayer(
                this,
                channel,
                linkMetadata,
                2
        );

        ErrorDialog dialog = new ErrorDialog(
                this,
                errorMessage,
                retryHandler,
                channelHandler
        );
        // The dialog is a Runnable posted to the UI thread, so it can be shown even when this
        // method is reached from a background callback.
        PSCHelper.THREAD().runOnUiThread(dialog);
    }
}
