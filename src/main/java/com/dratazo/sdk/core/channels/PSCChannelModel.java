/*
 * Holds a channel's attributes taken from a loosely typed map, and folds another instance's
 * non-null values into this one. The constructor first builds a "links" list from the
 * "tracked_links" entries of the options map and writes it back into that map. It then uses
 * reflection to set every field declared on the runtime class whose name finds a non-null value
 * through MapUtils.get. merge copies the other model's non-null fields over this one's, except
 * linksStored, which is combined. Jackson reads the fields directly because field visibility is
 * ANY.
 */
package com.dratazo.sdk.core.channels;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import common.AppConstants;

import util.MapUtils;

import reporting.ErrorReporter;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PSCChannelModel {
    @Keep
    private ArrayList publications;

    @Keep
    private String revokeTokenStored;

    @Keep
    private String token;

    @Keep
    private String revokeToken;

    @Keep
    private ArrayList<String> linksStored;

    @Keep
    private String androidIconId;

    @Keep
    private ArrayList<String> links;

    @Keep
    private HashMap pushNotifications;

    @Keep
    private String iconId;

    @Keep
    private HashMap inAppPurchases;

    @Keep
    private ArrayList publicationsIds;

    @Keep
    private String id;

    @Keep
    private String type;

    @Keep
    private String name;

    @Keep
    private HashMap custom;

    @Keep
    private HashMap analytics;

    /**
     * The options map passed in is changed: when "tracked_links" is present, a "links" entry is
     * written into it, replacing any earlier value, so that the reflective loop below loads it
     * into the links field.
     */
    public PSCChannelModel(HashMap options) {
        if (options != null) {
            ArrayList<String> links = null;
            ArrayList trackedLinks = ((ArrayList) options.get("tracked_links"));

            if (trackedLinks != null) {
                links = new ArrayList<>();

                // Entries that aren't HashMaps, or that have no "link" value, are skipped. For
                // example, [{link:"a"}, {x:1}, {link:"b"}] gives ["a", "b"].
                for (Object entryRaw : trackedLinks) {
                    if (entryRaw instanceof HashMap) {
                        HashMap entry = (HashMap) entryRaw;
                        String link = (String) entry.get("link");
                        if (link != null) {
                            links.add(link);
                        }
                    }
                }
            }

            // links is non-null whenever "tracked_links" exists, so an empty tracked_links list
            // still stores an empty links list.
            if (links != null) {
                options.put("links", links);
            }
        }

        List<Field> flds = new ArrayList<Field>();
        // getClass() returns the runtime class, and getDeclaredFields covers only the fields
        // declared on that class, not inherited ones.
        Class cls = this.getClass();

        Field[] clsFlds = cls.getDeclaredFields();

        flds.addAll(Arrays.asList(clsFlds));

        for (Field fld : flds) {
            // The field's own name is the lookup key. A null result leaves the field at its
            // default of null.
            Object data = MapUtils.get(fld.getName(), options);
            if (data != null) {
                try {
                    // A value whose type doesn't fit the field (for example a String for a list
                    // field) throws here. The exception is caught, that field stays unset and the
                    // remaining fields still load. Because of erasure, any ArrayList is accepted
                    // for the typed link lists.
                    fld.set(this, data);
                } catch (Exception ex) {
                    ErrorReporter.defaultReporter();
                }
            }
        }
    }

    /**
     * Each non-null field of channel replaces this one's, so merge can never clear a field to
     * null. Lists and maps are taken by reference, not copied, so later changes through either
     * model are seen by both.
     */
    @JsonIgnore
    public final void merge(PSCChannelModel channel) {
        if (channel.id != null) {
            id = channel.id;
        }

        if (channel.token != null) {
            this.token = channel.token;
        }

        if (channel.revokeToken != null) {
            this.revokeToken = channel.revokeToken;
        }

        if (channel.links != null) {
            this.links = channel.links;
        }

        if (channel.revokeTokenStored != null) {
            this.revokeTokenStored = channel.revokeTokenStored;
        }

        if (channel.linksStored != null) {
            if (this.linksStored != null) {
                // The result holds channel's links that this model doesn't have yet, followed by
                // this model's linksStored in their original order. For example, [a, b] merged
                // with [b, c] gives [c, a, b].
                Set<String> merged = new LinkedHashSet<>();
                merged.addAll(this.linksStored);
                merged.addAll(channel.linksStored);
                ArrayList<String> list = AppConstants.toArrayList(merged);
                // Move the links already stored here to the end of the list
                list.removeAll(this.linksStored);
                list.addAll(this.linksStored);
                this.linksStored = list;
            } else {
                this.linksStored = channel.linksStored;
            }
        }

        if (channel.name != null) {
            this.name = channel.name;
        }

        if (channel.iconId != null) {
            this.iconId = channel.iconId;
        }

        if (channel.androidIconId != null) {
            this.androidIconId = channel.androidIconId;
        }

        if (channel.type != null) {
            this.type = channel.type;
        }

        if (channel.custom != null) {
            this.custom = channel.custom;
        }

        if (channel.publicationsIds != null) {
            this.publicationsIds = channel.publicationsIds;
        }

        if (channel.publications != null) {
            this.publications = channel.publications;
        }

        if (channel.analytics != null) {
            this.analytics = channel.analytics;
        }

        if (channel.pushNotifications != null) {
            this.pushNotifications = channel.pushNotifications;
        }

        if (channel.inAppPurchases != null) {
            this.inAppPurchases = channel.inAppPurchases;
        }
    }

    /**
     * Getters return the live fields, so a list or map changed by a caller changes the model too.
     */
    public final HashMap getAnalytics() {
        return analytics;
    }

    public final String getAndroidIconId() {
        return androidIconId;
    }

    public final HashMap getCustom() {
        return custom;
    }

    public final String getIconId() {
        return iconId;
    }

    public final String getId() {
        return id;
    }

    public final ArrayList<String> getLinks() {
        return links;
    }

    public final ArrayList<String> getLinksStored() {
        return linksStored;
    }

    public final String getName() {
        return name;
    }

    public final ArrayList getPublications() {
        return publications;
    }

    public final ArrayList getPublicationsIds() {
        return publicationsIds;
    }

    public final HashMap getPushNotifications() {
        return pushNotifications;
    }

    public final String getRevokeToken() {
        return revokeToken;
    }

    public final String getRevokeTokenStored() {
        return revokeTokenStored;
    }

    public final String getToken() {
        return token;
    }

    public final String getType() {
        return type;
    }
}
