/*
 * Builds the drawer's channel list on a background thread. It fetches all channels and, when both
 * the list and the current channel exist, removes the current one and sorts the rest with
 * ChannelNameComparator: names ascending, unnamed channels last. The result goes to the fragment's
 * ChannelListAdapter on the UI thread, where a null list shows no rows.
 */
package com.dratazo.viewer.activity.publications.menu;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCViewer;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Loads the other channels sorted by name and hands them to the menu adapter
 */

public final class ChannelListLoader implements Runnable {
    public void run() {
        final ArrayList<PSCChannel> channels = PSCViewer.getInstance().getChannels();
        PSCChannel channel = PSCViewer.getInstance().getCurrentChannel();

        if (channels != null && channel != null) {
            channels.remove(channel);
            Collections.sort(channels, new ChannelNameComparator());
        }

        // The adapter is read from the fragment on the UI thread; onResume, which schedules this
        // loader, runs after onViewCreated has created the adapter.
        PSCHelper.THREAD().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final NavigationMenuFragment.ChannelListAdapter adapter = fragment.channelAdapter;
                adapter.channels = channels;
                adapter.notifyDataSetChanged();
            }
        });
    }

    public ChannelListLoader(NavigationMenuFragment fragment) {
        this.fragment = fragment;
    }

    public final NavigationMenuFragment fragment;
}
