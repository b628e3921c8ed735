/*
 * Implements PSCChannel without holding channel data itself. Each getter resolves the channel's
 * model through ChannelManager, keeps it in the model field after the first successful lookup, and
 * derives the id, name, icon URL, colours, styles, type and publications from it. synchronize
 * posts a SynchronizeTask to the main thread. For a non-default channel that task first syncs the
 * default channel and then calls fetchFromServer, which requests the channel's publications and
 * wraps the caller's callback in a LoggingCallback. The syncing flag is shared by the task,
 * fetchFromServer and LoggingCallback, and it keeps a second sync of the same wrapper from
 * starting while one is pending. remove deletes publications no other channel uses, then the
 * channel itself, and schedules a save.
 */
package channel;

import app.core.ConnectivityUtil;
import app.channel.ChannelRequestCallback;
import app.channel.ForwardingChannelCallback;
import app.device.MainThreadExecutor;
import app.publication2.PublicationCache;
import app.viewer2.ViewerEventDispatcher;
import app.bootstrap.BootstrapManager;
import app.network.HostConfig;
import app.network.GetRequest;
import app.gesture.GestureDispatcher;

import android.graphics.Color;
import android.net.Uri;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ChannelWrapper extends PSCChannel
{
    /**
     * Cached result of getIconUrl, rebuilt only when the model's icon name differs from
     * lastIconName.
     */
    public String iconUrl;
    public String lastIconName;
    
    /**
     * True while a sync or fetch of this wrapper is pending; SynchronizeCallback and
     * LoggingCallback clear it. It is unboxed wherever it is tested, so it must never be set to
     * null.
     */
    public Boolean syncing = false;
    /**
     * Filled by getChannelModel and then kept. putModel merges later data into this same model
     * object, so the cached reference keeps seeing updates.
     */
    public PSCChannelModel model;

    private final class SynchronizeTask implements Runnable
    {
        private final boolean silent;
        private final PSCChannel.PSCChannelCompleteCallback callback;
        private final ChannelWrapper wrapper;
        ////////////////////////////////////////////////////////////////////////

        @Override
        public void run()
        {
            // A sync already running for this wrapper makes this call a no-op, and its callback is
            // never invoked, except that a channel waiting on this default sync goes on to fetch.
            if (wrapper.syncing)
            {
                if (callback instanceof SynchronizeCallback)
                {
                    callback.onComplete(null);
                }
                return;
            }

            // The wrapper is marked busy before the default channel's sync starts, so a repeated
            // synchronize on this wrapper is dropped until SynchronizeCallback clears the flag.
            wrapper.syncing = true;

            final PSCChannel defaultChannel = PSCViewer.getInstance().getDefaultChannel();
            // A non-default channel first syncs the default channel and fetches its own
            // publications only from that sync's callback, on success and on error alike. The
            // default channel, and any channel when no default exists, fetches at once.
            if (!wrapper.isDefault() && defaultChannel != null)
            {
                if (!SynchronizeTask.this.silent)
                {
                    ViewerEventDispatcher.getInstance().postChannelEvent(1, SynchronizeTask.this.wrapper, null);
                }

                // The true argument makes the default channel's sync silent, so only this
                // channel's events are posted.
                defaultChannel.synchronize(new SynchronizeCallback(this), true);
            }
            else
            {
                // The flag must be cleared before fetchFromServer, because that method returns
                // without fetching when syncing is set.
                wrapper.syncing = false;

                if (!SynchronizeTask.this.silent)
                {
                    ViewerEventDispatcher.getInstance().postChannelEvent(1, SynchronizeTask.this.wrapper, null);
                }

                fetchFromServer(wrapper, callback, silent);
            }
        }

        ////////////////////////////////////////////////////////////////////////

        private final class SynchronizeCallback extends PSCChannel.PSCChannelCompleteCallback
        {
            private final SynchronizeTask task;
            ////////////////////////////////////////////////////////////////////////

            SynchronizeCallback(SynchronizeTask task)
            {
                super();

                this.task = task;
            }

            @Override
            public void onComplete(Object object)
            {
                final SynchronizeTask task = SynchronizeCallback.this.task;
                final ChannelWrapper wrapper = task.wrapper;

                // Same reason as in run: fetchFromServer would return without fetching if the flag
                // were still set.
                wrapper.syncing = false;

                fetchFromServer(wrapper, task.callback, task.silent);
            }

            @Override
            public void onError(PSCException error)
            {
                final SynchronizeTask task = SynchronizeCallback.this.task;
                final ChannelWrapper wrapper = task.wrapper;

                wrapper.syncing = false;

                fetchFromServer(wrapper, task.callback, task.silent);
            }
        }

        ////////////////////////////////////////////////////////////////////////

        private SynchronizeTask(ChannelWrapper wrapper, boolean silent,
            PSCChannel.PSCChannelCompleteCallback callback)
        {
            this.wrapper = wrapper;
            this.silent = silent;
            this.callback = callback;
        }
    }

    public ChannelWrapper()
    {
        super();
    }

    /**
     * Returns without calling any callback if the wrapper is already syncing. Otherwise it sets
     * the flag, then wraps the callback first in a LoggingCallback, which clears the flag and
     * posts events unless silent, and then in a ForwardingChannelCallback. With no connectivity it
     * reports NoInternetConnection. With a model it sends a GET request for the channel's
     * publications, built from the model's token and id, and ChannelRequestCallback handles the
     * reply. Without a model it reports ChannelIsNull. silent must not be null, since
     * LoggingCallback unboxes it.
     */
    public static void fetchFromServer(final ChannelWrapper wrapper, PSCChannel.PSCChannelCompleteCallback callback, Boolean silent)
    {
        if (wrapper.syncing)
        {
            return;
        }

        wrapper.syncing = true;

        callback = new LoggingCallback(wrapper, silent, wrapper, callback);

        final ChannelManager manager = ChannelManager.getInstance();
        final PSCChannelModel channelModel = manager.getModelFor(wrapper);
        ////////////////////////////////////////////////////////////////////////

        final ForwardingChannelCallback forwardingCallback = new ForwardingChannelCallback(callback);

        if (!ConnectivityUtil.isConnected())
        {
            final PSCException error = new PSCException(
                PSCException.PSCExceptionType.NoInternetConnection);

            // Errors pass through the same wrapper chain as responses, so the syncing flag is also
            // cleared on these paths.
            forwardingCallback.onError(error);
        }
        else if (channelModel != null)
        {
            final String methodUrl = "/api/channels/get_publications_by_channel/" +
                channelModel.getToken() + "/" +
                channelModel.getId() + ".json";

            final GetRequest request = new GetRequest(
                HostConfig.getBaseUrl() + methodUrl);

            final ChannelRequestCallback requestCallback =
                new ChannelRequestCallback(wrapper, forwardingCallback);

            HostConfig.send(request, requestCallback);
        }
        else
        {
            final PSCException error = new PSCException(
                PSCException.PSCExceptionType.ChannelIsNull);

            forwardingCallback.onError(error);
        }
    }

    public PSCChannelModel getChannelModel()
    {
        if (model == null)
        {
            ChannelManager manager = ChannelManager.getInstance();
            // Stays null while the manager has no model for this exact object, so each later call
            // scans again.
            model = manager.getModelFor(this);
        }
        return model;
    }

    /**
     * Keeps only the four appearance colour keys from the model's custom map and converts each
     * string value with Color.parseColor to an int colour; values that are not strings are
     * skipped. A string that parseColor cannot read makes it throw, and the exception reaches the
     * caller. Returns null rather than an empty map when no colour is found.
     */
    @Override
    public HashMap getColors()
    {
        HashMap<String, Object> colors = null;
        PSCChannelModel model = getChannelModel();
        if (model != null && model.getCustom() != null) {
            colors = new HashMap<>();
            for (Object key : model.getCustom().keySet()) {
                if (key instanceof String) {
                    String skey = (String) key;
                    if (skey.equals("PandaAppearanceColorButtonUpdate") ||
                            skey.equals("PandaAppearanceColorDefault") ||
                            skey.equals("PandaAppearanceColorIcon") ||
                            skey.equals("PandaAppearanceColorNavBarBackground")) {
                        Object value = model.getCustom().get(skey);
                        if (value instanceof String) {
                            colors.put(skey, Color.parseColor((String) value));
                        }
                    }
                }
            }
        }
        if (colors != null && colors.size() > 0) {
            return colors;
        }
        else {
            return null;
        }
    }

    @Override
    public String getIconUrl()
    {
        PSCChannelModel model = getChannelModel();

        if (model != null)
        {
            // The Android-specific icon id takes priority over the general one.
            String iconUrl = model.getAndroidIconId();

            if (iconUrl == null)
            {
                iconUrl = model.getIconId();
            }

            if (iconUrl != null)
            {
                // On the first call iconUrl is null, so the URL is built. After that it is rebuilt
                // only when the icon name changes. For example, icon id "abc" gives the resources
                // URL followed by "/resource/abc-2x_fill_200_200", while "psc-default" is kept as
                // it is. If the model has no icon id, the previously cached URL is returned.
                if (this.iconUrl == null || !iconUrl.equals(this.lastIconName))
                {
                    this.lastIconName = iconUrl;

                    if (iconUrl.equals("psc-default"))
                    {
                        this.iconUrl = iconUrl;
                    }
                    else
                    {
                        this.iconUrl = HostConfig.getResourcesUrl() + "/resource/" + iconUrl + "-2x_fill_200_200";
                    }
                }
            }
        }

        return this.iconUrl;
    }

    @Override
    public String getId()
    {
        PSCChannelModel model = getChannelModel();

        if (model != null)
        {
            return model.getId();
        }

        return null;
    }

    @Override
    public String getName()
    {
        PSCChannelModel model = getChannelModel();

        if (model != null)
        {
            return model.getName();
        }

        return null;
    }

    /**
     * Reads one of two model shapes. The first is a list of maps, keyed by "publication_id" with
     * "id" as a fallback. The second, used only when that list is null, is a list of id strings;
     * an empty map list still takes precedence. Each id is looked up in PublicationCache, and ids
     * missing from the cache are dropped, so the result can be shorter than the model's list.
     * Always returns a list, which is empty when there is no model.
     */
    @Override
    public ArrayList<PSCPublication> getPublications()
    {
        ArrayList<PSCPublication> publications = new ArrayList<>();

        PSCChannelModel model = getChannelModel();

        if (model != null)
        {
            if (model.getPublications() != null)
            {
                for (Object o : model.getPublications())
                {
                    if (!(o instanceof Map))
                    {
                        continue;
                    }

                    Map aPublication = (Map) o;
                    String publicationId = (String) aPublication.get("publication_id");

                    if (publicationId == null)
                    {
                        publicationId = (String) aPublication.get("id");
                    }

                    if (publicationId != null)
                    {
                        PSCPublication publication = PublicationCache.getInstance().findPublicationById(publicationId);

                        if (publication != null)
                        {
                            publications.add(publication);
                        }
                    }
                }
            }
            else if (model.getPublicationsIds() != null)
            {
                for (Object aPublicationId : model.getPublicationsIds())
                {
                    if ((aPublicationId instanceof String))
                    {
                        PSCPublication publication = PublicationCache.getInstance().findPublicationById((String) aPublicationId);

                        if (publication != null)
                        {
                            publications.add(publication);
                        }
                    }
                }
            }
        }

        return publications;
    }

    /**
     * Considers only the nav bar centre view key. A value starting with "http" becomes a Uri; any
     * other string stays a string. Returns null when nothing is found.
     */
    @Override
    public HashMap getStyles() {
        HashMap<String, Object> styles = null;

        PSCChannelModel model = getChannelModel();

        if (model != null && model.getCustom() != null) {
            styles = new HashMap<>();

            for (Object key : model.getCustom().keySet()) {
                if (key instanceof String) {
                    String skey = (String) key;

                    if (skey.equals("PandaAppearanceStyleNavBarCenterView")) {
                        Object value = model.getCustom().get(skey);
                        if (value instanceof String) {

                            String svalue = (String) value;
                            if (svalue.startsWith("http")) {
                                styles.put(skey, Uri.parse(svalue));
                            } else {
                                styles.put(skey, value);
                            }
                        }
                    }
                }
            }
        }

        if (styles != null && styles.size() > 0) {
            return styles;
        }

        return null;
    }

    /**
     * Types "kiosk" and "kiosk_annual" are always Multiple. Any other non-null type is Multiple
     * when more than one cached publication resolves, so a type "issue" with two cached
     * publications gives Multiple, and one gives Single. With no model or a null type the result
     * is Unknown, which isNew reports as new.
     */
    @Override
    public PSCChannelType getType()
    {
        PSCChannelModel model = getChannelModel();

        if (model != null)
        {
            String type = model.getType();

            if (type != null)
            {
                if (type.equals("kiosk") || type.equals("kiosk_annual"))
                {
                    return PSCChannel.PSCChannelType.Multiple;
                }

                if (this.getPublications().size() > 1)
                {
                    return PSCChannelType.Multiple;
                }

                return PSCChannelType.Single;
            }
        }

        return PSCChannelType.Unknown;
    }

    @Override
    public boolean isDefault()
    {
        PSCChannelModel aModel = getChannelModel();

        if (aModel != null)
        {
            ChannelManager manager = ChannelManager.getInstance();
            HashMap params = manager.channelParams;

            if (params != null)
            {
                String channelId = (String) params.get("channel_id");

                // Returns false whenever channelParams is null, which happens when the default
                // channel config is incomplete.
                return (aModel.getId().equals(channelId));
            }
        }

        return false;
    }

    /**
     * Compares by model id, looking the other channel's model up through the manager. Returns
     * false when either side has no model, even for the same object.
     */
    @Override
    public boolean isEqual(final PSCChannel channel)
    {
        if (channel != null)
        {
            PSCChannelModel model = getChannelModel();
            final ChannelManager manager = ChannelManager.getInstance();
            PSCChannelModel channelModel = manager.getModelFor(channel);

            if (model != null && channelModel != null)
            {
                return model.getId().equals(channelModel.getId());
            }
        }

        return false;
    }

    /**
     * Works on copies of both lists, so the model's lists are never changed. The revoke tokens
     * join the lists only when both are present. If either list is empty, the channel counts as
     * valid. Otherwise it is valid when, after normalization, one link contains a stored link or
     * the reverse; for example, a normalized link "a/b" against a stored "a/b/c" passes. Values
     * that normalize to null are skipped. Returns false without a model.
     */
    @Override
    public boolean isValid() {
        PSCChannelModel model = getChannelModel();

        if (model != null)
        {
            String revokeToken = model.getRevokeToken();
            String revokeTokenStored = model.getRevokeTokenStored();

            ArrayList<String> links = model.getLinks();
            ArrayList<String> linksStored = model.getLinksStored();

            if (links == null) {
                links = new ArrayList<>();
            }
            else {
                links = (ArrayList<String>)(links.clone());
            }

            if (linksStored == null) {
                linksStored = new ArrayList<>();
            }
            else {
                linksStored = (ArrayList<String>)(linksStored.clone());
            }

            if (revokeToken != null && revokeTokenStored != null) {
                if (!links.contains(revokeToken)) {
                    links.add(revokeToken);
                }
                if (!linksStored.contains(revokeTokenStored)) {
                    linksStored.add(revokeTokenStored);
                }
            }

            if (links.size() == 0 || linksStored.size() == 0) {
                return true;
            }

            for (String link : links) {
                link = GestureDispatcher.normalize(link);

                if (link == null) {
                    continue;
                }

                for (String linkStored : linksStored) {

                    linkStored = GestureDispatcher.normalize(linkStored);

                    if (linkStored == null) {
                        continue;
                    }

                    if (linkStored.contains(link) || link.contains(linkStored)) {
                        return true;
                    }
                }
            }

            return false;
        }

        return false;
    }

    @Override
    public void synchronize()
    {
        // Uses no callback and posts events.
        this.synchronize(null, false);
    }

    @Override
    public void synchronize(PSCChannel.PSCChannelCompleteCallback callback, boolean silent)
    {
        // Always deferred through MainThreadExecutor.post, even when called on the main thread, so
        // the syncing flag is checked when the task runs, not at call time.
        final Runnable runnable = new SynchronizeTask(this, silent, callback);
        MainThreadExecutor.post(runnable);
    }

    @Override
    public boolean isNew()
    {
        return (getType() == PSCChannelType.Unknown);
    }

    @Override
    public void remove() {
        // Runs later on the main thread and does nothing if the channel has no model.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                PSCChannelModel channelModel = getChannelModel();

                if (channelModel != null) {
                    ArrayList<PSCPublication> publications = getPublications();
                    boolean atLeastOnePublicationRemoved = false;

                    for (PSCPublication publication : (ArrayList<PSCPublication>)(publications.clone())) {
                        boolean exists = false;

                        ChannelManager manager = ChannelManager.getInstance();
                        // The channel is still in the registry here, which is why
                        // publicationExistInOtherChannels excludes it explicitly. A publication is
                        // removed from the cache only when no other channel lists it.
                        exists = manager.publicationExistInOtherChannels(publication, ChannelWrapper.this);

                        if (!exists) {
                            PublicationCache.getInstance().remove(publication);
                            atLeastOnePublicationRemoved = true;
                        }
                    }

                    // The cache is flushed once, after all removals, and only if something was
                    // removed.
                    if (atLeastOnePublicationRemoved) {
                        PublicationCache.getInstance().flush();
                    }

                    BootstrapManager.getInstance().removeChannel(ChannelWrapper.this);

                    ChannelManager manager = ChannelManager.getInstance();
                    // removeChannel also clears the current channel if it matches, before the save
                    // is scheduled.
                    manager.removeChannel(ChannelWrapper.this);

                    manager = ChannelManager.getInstance();
                    manager.scheduleModelSave();
                }
            }
        };

        MainThreadExecutor.post(runnable);
    }
}
