/*
 * Drawer menu fragment showing a channel icon and name, a settings button, the app version and a
 * list of the other channels. onCreateView inflates the layout, and onViewCreated binds the views
 * and creates the adapter. Each onResume posts ChannelUpdater on the UI thread and
 * ChannelListLoader in the background, and the loader fills ChannelListAdapter.channels. Tapping a
 * row launches that channel through LauncherActivity and closes the drawer.
 */
package com.dratazo.viewer.activity.publications.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.button.MaterialButton;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.dratazo.viewer.application.Application;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Here we present the hub, hooray !
 */

public class NavigationMenuFragment extends Fragment {

    @Override
    public final void onResume() {
        super.onResume();

        // Both run on every resume, so channel data is fetched again each time the fragment comes
        // back; the loader depends on channelAdapter, which onViewCreated has already set.
        PSCHelper.THREAD().runOnUiThread(new app.navigation.ChannelUpdater(this));
        PSCHelper.THREAD().runOnBackgroundThread(new ChannelListLoader(this));
    }

    @Override
    public final void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        ListView list = (ListView) view.findViewById(com.dratazo.resources.R.id.main_menu_hub_channel_list);
        TextView version = (AppCompatTextView) view.findViewById(com.dratazo.resources.R.id.main_menu_hub_channel_version);
        iconView = (ImageView) view.findViewById(com.dratazo.resources.R.id.main_menu_hub_channel_icon);
        nameView = view.findViewById(com.dratazo.resources.R.id.main_menu_hub_channel_name);

        settingsButton = view.findViewById(com.dratazo.resources.R.id.main_menu_hub_channel_settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expects the activity's root view to be the DrawerLayout; the drawer is closed
                // before the dialog is posted for the current activity.
                DrawerLayout layout = (DrawerLayout) PSCHelper.ACTIVITY().getRootView(getActivity());
                if (layout != null) {
                    layout.closeDrawers();
                }

                FragmentActivity activity = getActivity();
                PSCHelper.THREAD().runOnUiThread(new ui.dialog.ShowDeleteChannelDialog(activity));
            }
        });

        // The label is cached in a static on Application, so the package lookup runs once per
        // process; if the lookup throws, the label is just the version prefix with no version
        // number.
        if (Application.versionLabel == null) {
            Context context = Application.instance.getApplicationContext();
            String appVersion;
            try {
                appVersion = PSCHelper.RESOURCE().getString(com.dratazo.resources.R.string.nav_menu_version) + " " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                appVersion = PSCHelper.RESOURCE().getString(com.dratazo.resources.R.string.nav_menu_version);
            }
            Application.versionLabel = appVersion;
        }

        version.setText(Application.versionLabel);

        // A new adapter starts with an empty list, so the ListView shows no rows until
        // ChannelListLoader delivers channels.
        channelAdapter = new ChannelListAdapter();
        list.setAdapter(channelAdapter);
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.dratazo.resources.R.layout.layout_main_menu_navigation_hub_fragment, container, false);
    }

    public static final int DEFAULT_POSITION = 0;

    public ImageView iconView;
    public AppCompatTextView nameView;
    public MaterialButton settingsButton;

    public ChannelListAdapter channelAdapter;

    public final class ChannelListAdapter extends BaseAdapter {

        @Override
        public final int getCount() {
            // ChannelListLoader can set channels to null when no channel list is available, and
            // that counts as zero rows.
            int count = 0;
            if (channels != null) {
                count = channels.size();
            }
            return count;
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            // Ids are positions, so they change whenever the list is reloaded or re-sorted.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            final PSCChannel channel = channels.get(position);

            View itemView = null;
            // Reuses the recycled row the ListView passes in; a fresh row is inflated with a null
            // parent, so it gets no layout params from the list.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                itemView = inflater.inflate(com.dratazo.resources.R.layout.layout_main_menu_navigation_hub_item, null);
            } else {
                itemView = view;
            }

            ImageView iconView = itemView.findViewById(com.dratazo.resources.R.id.main_menu_navigation_hub_item_image_view);
            TextView textView = (AppCompatTextView) itemView.findViewById(com.dratazo.resources.R.id.main_menu_navigation_hub_item_text);

            // The listener is replaced on every bind, so a recycled row launches the channel now
            // at its position, not the one it showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (channel != null) {
                        LauncherActivity.launchWithChannel(channel, true);
                    }

                    DrawerLayout layout = (DrawerLayout) PSCHelper.ACTIVITY().getRootView(getActivity());
                    if (layout != null) {
                        layout.closeDrawers();
                    }
                }
            });

            // The URL psc-default marks a channel that uses the bundled default icon. Any other
            // non-null URL is loaded by Picasso with a placeholder until the image arrives, and no
            // callback is attached.
            if (channel.getIconUrl() != null && !channel.getIconUrl().equals("psc-default")) {
                Picasso loader = Picasso.get();
                Uri uri = Uri.parse(channel.getIconUrl());
                RequestCreator request = loader.load(uri);
                request.placeholder(com.dratazo.resources.R.drawable.channel_placeholder50dp);
                request.into(iconView, null);
            } else {
                iconView.setImageDrawable(Application.getDefaultIcon());
            }

            // Three cases: the name psc-default shows the app name string, any other non-empty
            // name is shown as is, and a null or empty name shows the no-channels text.
            if (channel.getName() != null && channel.getName().length() > 0) {
                if (channel.getName().equals("psc-default")) {
                    textView.setText(PSCHelper.RESOURCE().getString(com.karumi.dexter.R.string.app_name));
                } else {
                    textView.setText(channel.getName());
                }
            } else {
                textView.setText(PSCHelper.RESOURCE().getString(com.dratazo.resources.R.string.nav_menu_hub_no_channels));
            }

            return itemView;
        }

        ChannelListAdapter() {
            channels = new ArrayList<PSCChannel>();
        }

        /**
         * ChannelListLoader replaces this list as a whole and then calls notifyDataSetChanged.
         */
        public ArrayList<PSCChannel> channels;
    }
}
