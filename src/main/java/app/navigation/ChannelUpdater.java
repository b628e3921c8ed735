/*
 * Refreshes the navigation menu's header from the viewer's current channel: it sets the name text,
 * loads or resets the channel icon, and shows the settings button only for a channel that is not
 * default. The channel is read once per run. Each of the three views is touched only when the
 * fragment currently holds it, so the runnable can run before or after the menu's views exist.
 */
package app.navigation;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.karumi.dexter.R;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publications.menu.NavigationMenuFragment;
import com.dratazo.viewer.application.Application;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public final class ChannelUpdater implements Runnable {
    public final NavigationMenuFragment navigationFragment;

    public ChannelUpdater(NavigationMenuFragment fragment) {
        navigationFragment = fragment;
    }

    @Override
    public void run() {
        PSCChannel channel = PSCViewer.getInstance().getCurrentChannel();
        if (navigationFragment.nameView != null) {
            // A null or empty name falls back to the no-channels string, and the literal
            // "psc-default" name shows the app name instead.
            if (channel != null && channel.getName() != null && channel.getName().length() > 0) {
                if (channel.getName().equals("psc-default")) {
                    navigationFragment.nameView.setText(PSCHelper.RESOURCE().getString(R.string.app_name));
                } else {
                    navigationFragment.nameView.setText(channel.getName());
                }
            } else {
                navigationFragment.nameView.setText(PSCHelper.RESOURCE().getString(com.dratazo.viewer.resources.R.string.nav_menu_hub_no_channels));
            }
        }
        // With no channel the icon is left as it was; an icon URL that is null or "psc-default"
        // gets the application's default icon.
        if (navigationFragment.iconView != null && channel != null) {
            if (channel.getIconUrl() != null && !channel.getIconUrl().equals("psc-default")) {
                Picasso imageLoader = Picasso.get();
                Uri uri = Uri.parse(channel.getIconUrl());
                RequestCreator request = imageLoader.load(uri);
                request.placeholder(com.dratazo.viewer.resources.R.drawable.channel_placeholder70dp);
                // The placeholder stays until the image loads; the null callback means load
                // success or failure is not reported back.
                request.into(navigationFragment.iconView, null);
            } else {
                ImageView imageView = navigationFragment.iconView;
                imageView.setImageDrawable(Application.getDefaultIcon());
            }
        }
        if (navigationFragment.settingsButton != null) {
            // Hidden both when there is no channel and when the channel reports itself as default.
            navigationFragment.settingsButton.setVisibility(channel == null || channel.isDefault() ? View.GONE : View.VISIBLE);
        }
    }
}
