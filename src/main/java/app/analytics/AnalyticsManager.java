/*
 * Keeps one shared registry of analytics trackers and sends events and campaign values to every
 * tracker it holds. loadChannels reads a channel model's analytics config, a map from type name to
 * a list of entry maps. channelTypeOf turns the type name into 1 to 3, and a Firebase, JSON or
 * AppsFlyer tracker is built for each entry whose code is not yet held. channelsDirty rebuilds the
 * same key set to tell whether the held trackers still match the config, and clearChannels lets
 * each tracker clear itself before emptying the map. Only getInstance is synchronized, and the map
 * itself has no locking.
 */
package app.analytics;

import android.app.Application;

import app.analytics2.AnalyticsTracker;
import app.analytics2.AppsFlyerTracker;
import app.analytics2.FirebaseTracker;
import app.analytics2.JsonTracker;
import app.context.AppContext;

import channel.ChannelManager;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.external.PSCChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public final class AnalyticsManager {
    /**
     * Keys are the channel id, config type name and entry code joined by underscores, e.g.
     * "7_PSCAppsFlyer_abc". The load, dirty-check, campaign and event methods all share this map.
     */
    public HashMap<String, AnalyticsTracker> channels;

    public static AnalyticsManager instance = null;

    public AnalyticsManager() {
        this.channels = new HashMap<>();
    }

    /**
     * Synchronized so that two threads making the first call cannot each create a separate
     * manager.
     */
    public static synchronized AnalyticsManager getInstance() {
        if (instance == null)
            instance = new AnalyticsManager();

        return instance;
    }

    // 4 stands for an unsupported channel type.
    public static int channelTypeOf(String type) {
        int channelType = 4;
        // Matching is exact and case sensitive, and a null type falls through to 4. For example,
        // "PSCAppsFlyer" gives 3, "PSCAnalyticsMixPanel" gives 2, and "pscappsflyer" gives 4.
        if (type != null) {
            if (type.equals("PSCFirebaseAndroid")) {
                channelType = 1;
            } else if (type.equals("PSCAnalyticsMixPanel")) {
                channelType = 2;
            } else if (type.equals("PSCAppsFlyer")) {
                channelType = 3;
            }
        }
        return channelType;
    }

    public final void clearChannels() {
        if (this.channels != null && this.channels.size() > 0) {
            // Each tracker gets clear() before the map is emptied, so the tracker can release its
            // own state. A null or empty map is skipped.
            for (String key: this.channels.keySet()) {
                AnalyticsTracker tracker = this.channels.get(key);
                if (tracker != null) tracker.clear();
            }
            this.channels.clear();
        }
    }

    public final void loadChannels(PSCChannel channel) {
        if (channel != null) {
            PSCChannelModel channelModel = ChannelManager.getInstance().getModelFor(channel);
            if (channelModel != null) {
                HashMap analyticsMap = channelModel.getAnalytics();
                if (analyticsMap != null) {
                    Object[] keys = analyticsMap.keySet().toArray();
                    for (Object key: keys) {
                        String keyVal = (String)key;
                        // Every entry listed under an unsupported type name is skipped.
                        int channelType = channelTypeOf(keyVal);
                        if (channelType != 4) {
                            // The config value must be an ArrayList of HashMap entries, or these
                            // casts throw ClassCastException.
                            ArrayList channelsArray = (ArrayList)analyticsMap.get(key);
                            if (channelsArray != null) {
                                for (Object channelObj: channelsArray) {
                                    HashMap analyticsChannelMap = (HashMap)channelObj;
                                    if (analyticsChannelMap != null) {
                                        String code = (String)analyticsChannelMap.get("code");
                                        if (code != null) {
                                            // For example, channel id 7, type "PSCFirebaseAndroid"
                                            // and code "abc" give "7_PSCFirebaseAndroid_abc". This
                                            // must stay the same format as in channelsDirty, or
                                            // the dirty check never matches.
                                            String internalKey = String.format(Locale.ENGLISH, "%s_%s_%s", channelModel.getId(), keyVal, code);
                                            // A tracker already held under the key is kept, so
                                            // repeated calls only add trackers. Trackers whose
                                            // entries left the config are not removed here.
                                            if (!this.channels.containsKey(internalKey)) {
                                                Application app = AppContext.getApplication();
                                                AnalyticsTracker tracker = null;
                                                // With no Application, no tracker is built and the
                                                // key is not stored, so a later call can try again.
                                                if (app != null) {
                                                    if (channelType == 1) {
                                                        if ((String) analyticsChannelMap.get("code") != null) {
                                                            tracker = new FirebaseTracker(app, analyticsChannelMap);
                                                        }
                                                    } else if (channelType == 2) {
                                                        if ((String) analyticsChannelMap.get("code") != null) {
                                                            tracker = new JsonTracker(app, analyticsChannelMap);
                                                        }
                                                    } else if (channelType == 3) {
                                                        if ((String) analyticsChannelMap.get("code") != null) {
                                                            tracker = new AppsFlyerTracker(app, analyticsChannelMap);
                                                        }
                                                    }

                                                }
                                                if (tracker != null) this.channels.put(internalKey, tracker);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the channel's analytics config gives other tracker keys than the ones held.
     */
    public final boolean channelsDirty(PSCChannel channel) {
        // Builds the set of keys loadChannels would produce. A null channel, model or config gives
        // an empty set, which counts as dirty whenever any tracker is held.
        HashSet<String> keys = new HashSet<>();
        PSCChannelModel model = channel == null ? null : ChannelManager.getInstance().getModelFor(channel);
        HashMap analyticsMap = model == null ? null : model.getAnalytics();
        if (analyticsMap != null) {
            for (Object key : analyticsMap.keySet()) {
                ArrayList entries = channelTypeOf((String) key) == 4 ? null : (ArrayList) analyticsMap.get(key);
                if (entries == null) continue;
                for (Object entry : entries) {
                    Object code = entry == null ? null : ((HashMap) entry).get("code");
                    // Keys are added here even when loadChannels could not build the tracker (no
                    // Application), so that case keeps reporting dirty.
                    if (code != null) keys.add(String.format(Locale.ENGLISH, "%s_%s_%s", model.getId(), key, code));
                }
            }
        }
        // Set equality ignores order, and duplicate codes under one type collapse to one key on
        // both sides.
        return !keys.equals(this.channels.keySet());
    }

    /**
     * Hands the channel's referring link, if it came from one, to every tracker as the campaign.
     */
    public final void updateChannelsReferer(PSCChannel channel) {
        PSCChannelModel model = channel == null ? null : ChannelManager.getInstance().getModelFor(channel);
        ArrayList<String> links = model == null ? null : model.getLinksStored();
        // Only the first stored link is used. An empty list or a null first link leaves every
        // tracker's campaign unchanged.
        if (links != null && links.size() > 0 && links.get(0) != null) {
            for (AnalyticsTracker tracker : this.channels.values()) {
                if (tracker != null) tracker.setCampaign(links.get(0));
            }
        }
    }

    /**
     * Sends the same event to every held tracker and does nothing when none are held.
     */
    public final void logEvent(String event, int category, String label, Map parameters) {
        if (this.channels != null && this.channels.size() > 0) {
            for (String key: this.channels.keySet()) {
                AnalyticsTracker tracker = this.channels.get(key);
                if (tracker != null) {
                    String categoryStr = "Unknown";
                    // Category 1 maps to Application, 2 to Display, 3 to User Interaction and 4 to
                    // Action. Any other value sends "Unknown", e.g. 0 or 5.
                    if (category == 2) {
                        categoryStr = "Display";
                    } else if (category == 4) {
                        categoryStr = "Action";
                    } else if (category == 3) {
                        categoryStr = "User Interaction";
                    } else if (category == 1) {
                        categoryStr = "Application";
                    }
                    tracker.logEvent(event, categoryStr, label, parameters);
                }
            }
        }
    }
}
