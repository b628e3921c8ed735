package com.dratazo.viewer.activity.publications.menu;

import com.dratazo.sdk.external.PSCChannel;

import java.util.Comparator;

/**
 * Compare two channel using names
 */

public final class ChannelNameComparator implements Comparator {
    @Override
    public int compare(Object a, Object b) {
        PSCChannel c1 = (PSCChannel) a;
        PSCChannel c2 = (PSCChannel) b;

        // A channel without a name sorts after the named ones.
        if (c1.getName() == null || c2.getName() == null) {
            return c1.getName() == null ? (c2.getName() == null ? 0 : 1) : -1;
        }
        // Case-sensitive String order, so "Zeta" sorts before "alpha".
        return (c1.getName().compareTo(c2.getName()));
    }
}
