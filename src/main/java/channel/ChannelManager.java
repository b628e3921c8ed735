/*
 * Keeps the registry of channels, finding a channel by going from an id to its model (modelsById)
 * and from the model to its channel (channelsByModel), and finding a model from a channel by
 * scanning the models. putModel and addChannelFromMap add new models or merge into stored ones,
 * and removeChannel drops both map entries. setCurrentChannel stores the selected channel's model
 * id in a cookie and keeps the analytics manager's channel tracking in step with it. The
 * constructor reads the default channel's parameters from the app config. scheduleModelSave feeds
 * a debounced subject whose observer posts a ModelSaveTask to the main-thread executor, so a burst
 * of save requests leads to one write.
 */
package channel;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCPublication;

import app.analytics.AnalyticsManager;
import app.config.AppConfig;
import app.device.CookieStore;
import app.device.DeviceInfo;
import app.device.MainThreadExecutor;
import app.bootstrap.BootstrapManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import rx.Observer;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Gère les objets {@link PSCChannelModel} ainsi que les {@link PSCChannel}.
 */
public final class ChannelManager
{
    /**
     * Creates the manager on the first call and returns that same object afterwards, so the
     * constructor's config reads and subject setup run once.
     */
    public static ChannelManager getInstance()
    {
        if (instance == null)
        {
            instance = new ChannelManager();
        }
        return instance;
    }

    /**
     * Resolves in two steps: id to model through modelsById, then model to channel through
     * channelsByModel. Returns null when the id is unknown or the model has no channel.
     */
    public final PSCChannel getChannelById(final String id)
    {
        PSCChannelModel model = null;
        if (this.modelsById != null) {
            model = this.modelsById.get(id);
        }
        PSCChannel channel = null;
        if (this.channelsByModel != null && model != null) {
            channel = this.channelsByModel.get(model);
        }
        return channel;
    }

    public final ArrayList<PSCChannel> getChannels()
    {
        ArrayList<PSCChannel> channels = null;
        if (this.channelsByModel != null)
        {
            // The values are copied into a new list, so callers may remove entries without
            // touching the registry; publicationExistInOtherChannels relies on this. The order
            // follows HashMap iteration, not insertion.
            channels = new ArrayList<PSCChannel>(this.channelsByModel.values());
        }
        return channels;
    }

    /**
     * Takes one of two paths. If the channel differs from the current one by reference, it becomes
     * current, analytics channels are cleared and reloaded, and the cookie "_c_c" is set to its
     * model id, or removed when the channel is null. If the same non-null channel is passed again,
     * the bootstrap manager is notified and analytics reload only when channelsDirty reports a
     * change. On both paths the analytics referer is updated last with the resulting current
     * channel, which may be null.
     */
    public final void setCurrentChannel(PSCChannel channel)
    {
        if (this.currentChannel != channel)
        {
            this.currentChannel = channel;

            AnalyticsManager.getInstance().clearChannels();
            if (this.currentChannel != null) {
                PSCChannelModel channelModel = this.getModelFor(this.currentChannel);
                // A channel with no registered model still becomes current, but it gets no cookie
                // and no analytics reload.
                if (channelModel != null)
                {
                    CookieStore.set("_c_c", channelModel.getId());
                    AnalyticsManager.getInstance().loadChannels(this.currentChannel);
                }
            } else {
                CookieStore.remove("_c_c");
            }
        } else if (this.currentChannel != null) {
            // Passing the channel that is already current is how a caller reports that its
            // contents changed.
            BootstrapManager.getInstance().onChannelChanged(this.currentChannel);

            // Recharge les suivis d'analyse si ceux du canal ont changé.
            final boolean dirty = AnalyticsManager.getInstance().
                channelsDirty(this.currentChannel);

            if (dirty)
            {
                AnalyticsManager.getInstance().clearChannels();
                AnalyticsManager.getInstance().
                    loadChannels(this.currentChannel);
            }
        }

        AnalyticsManager.getInstance().updateChannelsReferer(this.currentChannel);
    }

    /**
     * Ignores null models. When a model with the same id is already stored, the new data is merged
     * into it, so the stored model object and its channel stay in place. Otherwise the model is
     * stored together with a new ChannelWrapper.
     */
    public final void putModel(final PSCChannelModel model)
    {
        if (model != null)
        {
            final String id = model.getId();
            PSCChannelModel aModel = null;
            if (this.modelsById != null) {
                aModel = this.modelsById.get(id);
            }

            if (aModel != null)
            {
                aModel.merge(model);
            }
            else
            {
                // The wrapper holds no model reference yet; it finds its model later through
                // getModelFor, which scans channelsByModel.
                ChannelWrapper channel = new ChannelWrapper();

                this.modelsById.put(model.getId(), model);
                this.channelsByModel.put(model, channel);
            }
        }
    }

    /**
     * Compares each stored model's channel with == and returns the first match. The cost grows
     * with the number of channels, and a channel that is equal by isEqual but is a different
     * object is not found.
     */
    public final PSCChannelModel getModelFor(final PSCChannel channel)
    {
        if (this.modelsById != null) {
            for (PSCChannelModel m : this.modelsById.values())
            {
                PSCChannel c = this.channelsByModel.get(m);
                if (c == channel)
                {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Builds a channel from link data. Each value is read under its plain key first and under the
     * same key with a leading colon as a fallback, so a map holding only ":channel_id" and
     * "channel_token" still produces a channel. Both the id and the token are required, otherwise
     * the method returns null. The name defaults to "". The "~referring_link" value becomes a
     * one-element linksStored list, which isValid later matches against the model's links.
     */
    public final PSCChannel addChannelFromMap(final HashMap map)
    {
        if (map != null)
        {
            String channelId = (String) map.get("channel_id");
            String channelToken = (String) map.get("channel_token");
            String channelName = (String) map.get("channel_name");

            if (channelId == null)
            {
                channelId = (String) map.get(":channel_id");
            }

            if (channelToken == null)
            {
                channelToken = (String) map.get(":channel_token");
            }

            if (channelName == null)
            {
                channelName = (String) map.get(":channel_name");
            }

            if (channelName == null) {
                channelName = "";
            }

            if (channelId != null && channelToken != null)
            {
                final HashMap params = new HashMap();
                String channelIconId = (String) map.get("channel_icon_id");
                String link = (String)map.get("~referring_link");
                String revokeToken = (String)map.get("revoke_token");

                if (revokeToken == null) {
                    revokeToken = (String)map.get(":revoke_token");
                }

                if (channelIconId == null) {
                    channelIconId = (String) map.get(":channel_icon_id");
                }

                params.put("id", channelId);
                params.put("token", channelToken);
                params.put("name", channelName);

                if (revokeToken != null) {
                    params.put("revokeTokenStored", revokeToken);
                }

                if (link != null) {
                    ArrayList<String> linksStored = new ArrayList<>();
                    linksStored.add(link);
                    params.put("linksStored", linksStored);
                }

                if (channelIconId != null) {
                    params.put("iconId", channelIconId);
                }

                PSCChannelModel model = new PSCChannelModel(params);
                this.putModel(model);

                // The channel is looked up by id rather than created here, because putModel may
                // have merged into an existing model, and that model's channel is the one to
                // return.
                return this.getChannelById(model.getId());
            }
        }
        return null;
    }

    /**
     * Indique si la publication appartient à un autre canal que celui donné.
     */
    final boolean publicationExistInOtherChannels(final PSCPublication publication, final PSCChannel channel)
    {
        if (channel != null && publication != null)
        {
            ArrayList<PSCChannel> channels = this.getChannels();
            if (channels != null)
            {
                // getChannels returned a copy, so removing the given channel only leaves it out of
                // this search; the registry is unchanged.
                channels.remove(channel);
                for (PSCChannel aChannel : channels)
                {
                    for (PSCPublication aPublication : aChannel.getPublications())
                    {
                        // Publications are matched with isEqual, not by reference, so a matching
                        // publication listed under another channel counts even if it is a
                        // different object.
                        if (aPublication.isEqual(publication))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Retire le canal et son modèle.
     */
    final void removeChannel(final PSCChannel channel)
    {
        if (channel != null)
        {
            // The model is looked up before either map changes, because getModelFor needs the
            // channelsByModel entry. A current channel that matches by isEqual is cleared through
            // setCurrentChannel, which also removes the cookie and the analytics tracking.
            PSCChannel current = this.currentChannel;
            PSCChannelModel model = this.getModelFor(channel);
            if (current != null && current.isEqual(channel))
            {
                this.setCurrentChannel(null);
            }
            if (this.modelsById != null && model != null)
            {
                this.modelsById.remove(model.getId());
            }
            if (this.channelsByModel != null)
            {
                this.channelsByModel.remove(model);
            }
        }
    }

    /**
     * Planifie une opération de sauvegarde.
     */
    final void scheduleModelSave()
    {
        synchronized (this)
        {
            // Each call emits a value that the debounce set up in the constructor passes on only
            // after the stream stays quiet for one second, so several quick calls produce one
            // ModelSaveTask. The emitted 0 is ignored by the observer. The lock keeps concurrent
            // callers from calling onNext at the same time, since Rx subjects expect serialized
            // emissions.
            this.pendingUpdates.onNext(0);
        }
    }

    public ChannelManager()
    {
        String channelId;
        String channelIconId;
        String channelName;
        String channelToken;

        // Default channel parameters are set only when the id, token and name are all non-empty; a
        // missing icon id becomes "". On non-tablet devices the mobile id and token replace the
        // general ones, but only when both are non-empty, while the name and icon always come from
        // the general keys. If any check fails, channelParams stays null and isDefault returns
        // false for every channel.
        channelId = AppConfig.getString("channel_id");
        if (channelId != null && channelId.length() > 0)
        {
            channelToken = AppConfig.getString("channel_token");
            channelName = AppConfig.getString("channel_name");
            channelIconId = AppConfig.getString("channel_icon_id");

            if (!DeviceInfo.isTablet())
            {
                String mobileChannelId;
                String mobileChannelToken;

                mobileChannelId = AppConfig.getString("mobile_channel_id");
                mobileChannelToken = AppConfig.getString("mobile_channel_token");

                if (mobileChannelId != null && mobileChannelId.length() > 0 &&
                    mobileChannelToken != null && mobileChannelToken.length() > 0)
                {
                    channelId = mobileChannelId;
                    channelToken = mobileChannelToken;
                }
            }

            if (channelToken != null && channelToken.length() > 0)
            {
                if (channelName != null && channelName.length() > 0)
                {
                    if (channelIconId == null)
                    { channelIconId = ""; }

                    this.channelParams = new HashMap<String, String>();
                    this.channelParams.put("channel_id", channelId);
                    this.channelParams.put("channel_token", channelToken);
                    this.channelParams.put("channel_name", channelName);
                    this.channelParams.put("channel_icon_id", channelIconId);
                }
            }
        }

        this.channelsByModel = new HashMap<PSCChannelModel, PSCChannel>();
        this.modelsById = new HashMap<String, PSCChannelModel>();

        this.pendingUpdates = PublishSubject.create();

        final TimeUnit unit = TimeUnit.SECONDS;
        // The debounce timer runs on the computation scheduler. The observer hands the save to
        // MainThreadExecutor, so the save itself runs on the main thread.
        final rx.Scheduler scheduler = Schedulers.computation();

        final Observer observer;
        observer = new Observer()
        {
            @Override
            public void onNext(Object item)
            {
                // The task reads modelsById when it runs, not when it is created, so it saves the
                // latest state.
                ModelSaveTask task = new ModelSaveTask(ChannelManager.this);
                MainThreadExecutor.executor.execute(task);
            }

            @Override
            public void onCompleted()
            {
                // Intentionally empty.
            }

            @Override
            public void onError(Throwable throwable)
            {
                // Intentionally empty.
            }
        };

        // The debounce time is not in the code; one unit is assumed.
        this.pendingUpdates.debounce(1, unit, scheduler).subscribe(observer);
    }

    /**
     * Set by getInstance on its first call.
     */
    public static ChannelManager instance;

    /// Cf. `getModelFor()`.
    public HashMap<PSCChannelModel, PSCChannel> channelsByModel;

    /// Cf. `getModelFor()`.
    public HashMap<String, PSCChannelModel> modelsById;

    /**
     * Changed in this file only through setCurrentChannel, which compares it by reference.
     */
    public PSCChannel currentChannel;

    /**
     * scheduleModelSave emits into this subject; the constructor subscribes to it through a
     * one-second debounce.
     */
    public PublishSubject<Integer> pendingUpdates;

    /**
     * The default channel's config under "channel_id", "channel_token", "channel_name" and
     * "channel_icon_id", or null when the config is incomplete. isDefault compares each model id
     * against "channel_id".
     */
    public HashMap<String, String> channelParams;
}
