/*
 * Implements the PSCViewer entry points by handing work to shared singletons (ChannelManager, two
 * PublicationCache classes, UserSession, LocalStorage, ViewerEventDispatcher) and to small
 * Runnable tasks run through MainThreadExecutor. setApplication has to come first: it stores the
 * Application in AppContext and starts bootstrap. initialize then posts InitializeTask, which
 * restores publications, channels and the user from LocalStorage, and its nested DisplaySetupTask
 * records display metrics before setting initialized and running the ready callback.
 * getCurrentUser returns null until that flag is set. Link lookups, opening, closing, reloading,
 * sign-in and sign-out each run as their own task, and delegate registration goes to the
 * dispatcher the same way.
 */
package app.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;

import app.network.HostConfig;
import app.bootstrap.BootstrapManager;
import app.config.AppConfig;
import app.context.AppContext;
import app.core.ConnectivityUtil;
import app.device.AssetFiles;
import app.device.CookieStore;
import app.device.DeviceInfo;
import app.device.FileUtils;
import app.device.MainThreadExecutor;
import files.FileCopy;
import app.network.JsonRequestBody;
import app.prefs.PrefsHelper;
import app.publication.ProjectOpenTask;
import app.publication.PublicationSession;
import app.publication2.PublicationCache;
import app.publication3.ChannelClient;
import app.publication3.PublicationChannelClient;
import reporting.ErrorReporter;
import app.network.GetRequest;
import app.network.PostRequest;
import app.session2.CurrentUser;
import app.session2.UserSession;
import app.theme.ThemeColors;
import app.viewer2.ActivityTracker;
import app.viewer2.AddChannelDelegateTask;
import app.viewer2.AddPublicationDelegateTask;
import app.viewer2.AddUserDelegateTask;
import app.viewer2.LocalStorage;
import app.viewer2.RemoveChannelDelegateTask;
import app.viewer2.RemovePublicationDelegateTask;
import app.viewer2.RemoveUserDelegateTask;
import app.viewer2.ViewerEventDispatcher;
import app.web.DelegatingLinkCallback;
import app.web.LinkRequestCallback;

import auth.user.SignInCallbackAdapter;
import auth.user.SignInRequest;

import channel.ChannelManager;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;

import element.ElementFactory;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Viewer facade whose state lives almost entirely in the singletons it calls; the instance itself
 * only carries the initialized flag and the activity tracker.
 */
public final class SdkViewer extends PSCViewer {
    /**
     * Set to true only at the end of DisplaySetupTask. Until then initialize posts a restore task
     * and getCurrentUser returns null; afterwards initialize just runs the callback.
     */
    public boolean initialized = false;
    /**
     * Created lazily by the first initialize call with the application and that call's activity;
     * later calls keep this first tracker even if they pass another activity.
     */
    public ActivityTracker sdkLoader;
    public Class pendingClass;

    /**
     * Must be called once, before initialize, because InitializeTask and getDefaultChannel read
     * the application back from AppContext and fall back to defaults or null when it is missing.
     */
    public static void setApplication(Application application) {
        // A second call throws instead of replacing the application, so AppContext keeps the first
        // application and package name for the whole process.
        if (AppContext.application != null) {
            throw new RuntimeException("Application was already set!");
        }

        AppContext.application = application;
        AppContext.packageName = application.getPackageName();

        // If the package lookup fails, the exception is only printed and versionName and
        // versionCode keep whatever values they held before.
        try {
            PackageInfo packageInfo = AppContext.application.getPackageManager().getPackageInfo(AppContext.packageName, 0);
            AppContext.versionName = packageInfo.versionName;
            AppContext.versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // create these singletons up front
        ThemeColors.getInstance();
        PublicationChannelClient.getInstance();
        ChannelClient.getInstance();

        // The asset directory is prepared before bootstrap starts; InitializeTask initialises it
        // again after it wipes the files directory for stored SDK versions below 6.
        AssetFiles.initAssetsDir();
        BootstrapManager.getInstance().start(null);
    }

    @Override
    public void initialize(Activity mainActivity, final Runnable readyCallback) {
        // When already initialized, the callback runs synchronously on the caller's thread rather
        // than being posted.
        if (this.initialized) {
            if (readyCallback != null) {
                readyCallback.run();
            }
        } else {
            if (this.sdkLoader == null) {
                this.sdkLoader = new ActivityTracker(AppContext.getApplication(), mainActivity);
            }

            // Every call made before the flag is set posts its own InitializeTask, so two early
            // calls both run the full restore and each callback fires when its own task finishes.
            MainThreadExecutor.post(new InitializeTask(this, mainActivity, readyCallback));
        }
    }

    @Override
    public PSCChannel getDefaultChannel() {
        Application application = AppContext.getApplication();
        PSCChannel channel = null;
        if (application == null) {
            return null;
        }
        ChannelManager channelManager = ChannelManager.getInstance();
        HashMap<String, String> launchParams = channelManager.channelParams;
        if (launchParams != null) {
            String channelId = launchParams.get("channel_id");
            if (channelId != null) {
                // A known id returns the existing channel. For an unknown id, e.g. {channel_id:
                // "c9"} with no channel "c9" yet, a new channel is built from the same parameter
                // map and returned.
                channel = channelManager.getChannelById(channelId);
                if (channel == null) {
                    channel = channelManager.addChannelFromMap(channelManager.channelParams);
                }
            }
        }
        return channel;
    }

    @Override
    public ArrayList<PSCChannel> getChannels() {
        return ChannelManager.getInstance().getChannels();
    }

    @Override
    public PSCChannel getCurrentChannel() {
        return ChannelManager.getInstance().currentChannel;
    }

    @Override
    public PSCUser getCurrentUser() {
        if (this.initialized) {
            PSCUserModel userModel = UserSession.getInstance().getUserModel();
            if (userModel != null) {
                if (userModel.user == null) {
                    userModel.user = new CurrentUser();
                }
                return userModel.user;
            }
        }
        return null;
    }

    @Override
    public PSCPublication getCurrentDisplayingPublication() {
        return PublicationCache.getInstance().currentPublication;
    }

    @Override
    public void setCurrentChannel(PSCChannel channel) {
        ChannelManager.getInstance().setCurrentChannel(channel);
    }

    @Override
    public void getDataByLink(final String link, final PSCLinkCompleteCallback callback) {
        MainThreadExecutor.post(new LinkDataTask(link, callback));
    }

    @Override
    public PSCPublication getPublication(String publication_id) {
        return PublicationCache.getInstance().findPublicationById(publication_id);
    }

    @Override
    public PSCPublication getPublication(JSONObject jsonObject) {
        PublicationCache publicationCache = PublicationCache.getInstance();
        if (jsonObject != null) {
            HashMap params = new HashMap<>();
            HashMap linkMetadata = new HashMap<>();
            try {
                // Two shapes are recognised: publication_id plus link (stored under
                // "~referring_link"), or all four snap fields. If neither is complete, params may
                // hold only metadata or nothing at all and is still passed on.
                if (jsonObject.has("publication_id") && jsonObject.has("link")) {
                    params.put("publication_id", jsonObject.get("publication_id"));
                    params.put("~referring_link", jsonObject.get("link"));
                } else if (jsonObject.has("snap_id") && jsonObject.has("snap_name") && jsonObject.has("folder_id")
                        && jsonObject.has("og_image_url")) {
                    params.put("snap_id", jsonObject.get("snap_id"));
                    params.put("snap_name", jsonObject.get("snap_name"));
                    params.put("folder_id", jsonObject.get("folder_id"));
                    params.put("og_image_url", jsonObject.get("og_image_url"));
                }
                // A device's state id is copied only when its world id is present. For example,
                // {"publication_id":"p1","link":"L","mobile_world_id":"w","tablet_state_id":"s"}
                // yields metadata {mobile_world_id:w}, and tablet_state_id is dropped because
                // tablet_world_id is absent.
                if (jsonObject.has("mobile_world_id")) {
                    linkMetadata.put("mobile_world_id", jsonObject.get("mobile_world_id"));
                    if (jsonObject.has("mobile_state_id")) {
                        linkMetadata.put("mobile_state_id", jsonObject.get("mobile_state_id"));
                    }
                }
                if (jsonObject.has("tablet_world_id")) {
                    linkMetadata.put("tablet_world_id", jsonObject.get("tablet_world_id"));
                    if (jsonObject.has("tablet_state_id")) {
                        linkMetadata.put("tablet_state_id", jsonObject.get("tablet_state_id"));
                    }
                }
                if (jsonObject.has("desktop_world_id")) {
                    linkMetadata.put("desktop_world_id", jsonObject.get("desktop_world_id"));
                    if (jsonObject.has("desktop_state_id")) {
                        linkMetadata.put("desktop_state_id", jsonObject.get("desktop_state_id"));
                    }
                }
                // The metadata map is attached only when at least one world id was found, so links
                // without device data carry no publication_link_metadata key.
                if (!linkMetadata.isEmpty()) {
                    params.put("publication_link_metadata", linkMetadata);
                }
                return publicationCache.createFromReferringLink(params);
            } catch (Exception e) {
                ErrorReporter.getInstance();
            }
        }
        return null;
    }

    @Override
    public void displayPublication(PSCPublication publication, boolean backgroundInstance) {
        // Opening is queued with post, while closing and reloading below use postNow; the actual
        // work is done in PublicationOpenTask.
        MainThreadExecutor.post(new PublicationOpenTask(publication, backgroundInstance));
    }

    @Override
    public void closeCurrentPublication(boolean backgroundInstance) {
        MainThreadExecutor.postNow(new PublicationCloseTask(backgroundInstance));
    }

    @Override
    public void reloadCurrentPublication(boolean backgroundInstance) {
        MainThreadExecutor.postNow(new PublicationReloadTask(backgroundInstance));
    }

    @Override
    public void signIn(String userId, PSCUser.PSCUserCallback userCallback) {
        // The task clears the stored password before it starts the sign-in request.
        MainThreadExecutor.post(new SignInTask(userId, userCallback));
    }

    @Override
    public void signOut(PSCUser.PSCUserCallback userCallback) {
        MainThreadExecutor.post(new SignOutTask(userCallback));
    }

    @Override
    public PSCChannel getChannel(String channel_id) {
        return ChannelManager.getInstance().getChannelById(channel_id);
    }

    @Override
    public PSCChannel getChannel(JSONObject jsonObject) {
        ChannelManager channelManager = ChannelManager.getInstance();
        HashMap params = new HashMap<>();
        PSCChannel channel = null;
        if (jsonObject != null) {
            try {
                if (jsonObject.has("channel_id")) {
                    params.put("channel_id", jsonObject.get("channel_id"));
                } else if (jsonObject.has(":channel_id")) {
                    params.put("channel_id", jsonObject.get(":channel_id"));
                }
                if (jsonObject.has("channel_token")) {
                    params.put("channel_token", jsonObject.get("channel_token"));
                } else if (jsonObject.has(":channel_token")) {
                    params.put("channel_token", jsonObject.get(":channel_token"));
                }
                if (jsonObject.has("channel_name")) {
                    params.put("channel_name", jsonObject.get("channel_name"));
                } else if (jsonObject.has(":channel_name")) {
                    params.put("channel_name", jsonObject.get(":channel_name"));
                }
                if (jsonObject.has("channel_icon_id")) {
                    params.put("channel_icon_id", jsonObject.get("channel_icon_id"));
                } else if (jsonObject.has(":channel_icon_id")) {
                    params.put("channel_icon_id", jsonObject.get(":channel_icon_id"));
                }
                // "~referring_link" is accepted only in its plain form; there is no colon variant.
                if (jsonObject.has("~referring_link")) {
                    params.put("~referring_link", jsonObject.get("~referring_link"));
                }
                if (jsonObject.has("revoke_token")) {
                    params.put("revoke_token", jsonObject.get("revoke_token"));
                } else if (jsonObject.has(":revoke_token")) {
                    params.put("revoke_token", jsonObject.get(":revoke_token"));
                }
                // Any JSON, including an empty object, reaches addChannelFromMap. An exception
                // from reading or from addChannelFromMap is swallowed, and null is returned.
                channel = channelManager.addChannelFromMap(params);
            } catch (Exception ignored) {}
        }
        return channel;
    }

    @Override
    public void addUserDelegate(PSCUserDelegate userDelegate) {
        // The dispatcher is fetched on the calling thread, and the registration itself happens
        // inside the task run by MainThreadExecutor.execute; the five methods below follow the
        // same pattern for removal and for the publication and channel delegates.
        ViewerEventDispatcher dispatcher = ViewerEventDispatcher.getInstance();
        MainThreadExecutor.execute(new AddUserDelegateTask(dispatcher, userDelegate));
    }

    @Override
    public void removeUserDelegate(PSCUserDelegate userDelegate) {
        ViewerEventDispatcher dispatcher = ViewerEventDispatcher.getInstance();
        MainThreadExecutor.execute(new RemoveUserDelegateTask(dispatcher, userDelegate));
    }

    @Override
    public void addPublicationDelegate(PSCPublicationDelegate publicationDelegate) {
        ViewerEventDispatcher dispatcher = ViewerEventDispatcher.getInstance();
        MainThreadExecutor.execute(new AddPublicationDelegateTask(dispatcher, publicationDelegate));
    }

    @Override
    public void removePublicationDelegate(PSCPublicationDelegate publicationDelegate) {
        ViewerEventDispatcher dispatcher = ViewerEventDispatcher.getInstance();
        MainThreadExecutor.execute(new RemovePublicationDelegateTask(dispatcher, publicationDelegate));
    }

    @Override
    public void addChannelDelegate(PSCChannelDelegate channelDelegate) {
        ViewerEventDispatcher dispatcher = ViewerEventDispatcher.getInstance();
        MainThreadExecutor.execute(new AddChannelDelegateTask(dispatcher, channelDelegate));
    }

    @Override
    public void removeChannelDelegate(PSCChannelDelegate channelDelegate) {
        ViewerEventDispatcher dispatcher = ViewerEventDispatcher.getInstance();
        MainThreadExecutor.execute(new RemoveChannelDelegateTask(dispatcher, channelDelegate));
    }

    /**
     * Restores persisted SDK state in a fixed order: version check and wipe, open-key history,
     * per-publication model files, publications, channels, user. It then hands the display work to
     * DisplaySetupTask.
     */
    private static final class InitializeTask implements Runnable {
        private final SdkViewer viewer;
        private final Activity activity;
        private final Runnable readyCallback;

        @Override
        public void run() {
            // The LocalStorage singleton is created before the version check, so it exists before
            // any file is deleted or loaded.
            LocalStorage.getInstance();
            Context context = AppContext.getApplication();
            int oldVersion;
            if (context != null) {
                // The stored SDK version comes from the "psc_prefs" preferences. A missing key or
                // a missing application both give 0, which takes the wipe path below.
                oldVersion = context.getSharedPreferences("psc_prefs", 0).getInt("psc_sdk_version", 0);
            } else {
                oldVersion = 0;
            }

            // files written by SDK versions before 6 are dropped
            if (oldVersion < 6) {
                try {
                    File fileDir = new File(FileUtils.getFilesDirPath());
                    // The whole files directory is deleted. A failure is caught as Throwable, so
                    // the asset directory is still initialised again afterwards.
                    FileCopy.delete(fileDir);
                    ErrorReporter.getInstance();
                } catch (Throwable e) {
                    ErrorReporter.getInstance();
                }

                AssetFiles.initAssetsDir();
            }

            // The version is written whenever it differs from 6, not only when it is lower. For
            // example, a stored 7 skips the wipe (7 is not below 6) but is rewritten to 6. apply()
            // stores the value asynchronously.
            if (oldVersion != 6) {
                Context prefsContext = AppContext.getApplication();
                if (prefsContext != null) {
                    SharedPreferences.Editor editor = prefsContext.getSharedPreferences("psc_prefs", 0).edit();
                    editor.putInt("psc_sdk_version", 6);
                    editor.apply();
                }
            }

            // This is the app.publication cache, a different class from the app.publication2
            // PublicationCache used later for publications.
            app.publication.PublicationCache sessionManager = app.publication.PublicationCache.getInstance();
            try {
                // The list under key "_g" replaces openKeys wrapped as a synchronized list; if
                // loading fails or returns null, openKeys stays as it was.
                Object history = LocalStorage.getInstance().load(ArrayList.class, "_g");
                if (history != null) {
                    sessionManager.openKeys = Collections.synchronizedList((ArrayList) history);
                }
            } catch (Exception e) {
                ErrorReporter.getInstance();
            }

            PSCChannelModel channelModel = null;
            try {
                // Scans the files directory for LocalStorage files named ".__psc_" plus a key. For
                // example, ".__psc_123" gives key "123", ".__psc__dp_x" gives "_dp_x", and
                // ".__psc__p" gives "_p", which is skipped because it starts with "_" but not
                // "_dp_".
                File targetDir = new File(FileUtils.getFilesDirPath() + File.separator);
                if (targetDir.exists()) {
                    File[] children = targetDir.listFiles();
                    if (children != null) {
                        for (File file : children) {
                            LocalStorage.getInstance();
                            String name;
                            String key;
                            if (file != null && (name = file.getName()).startsWith(".__psc_")) {
                                key = name.replace(".__psc_", "");
                            } else {
                                key = null;
                            }
                            if (key != null) {
                                boolean oldMigrationKey = !key.startsWith("_");
                                boolean currentMigrationKey = key.startsWith("_dp_");
                                if (oldMigrationKey || currentMigrationKey) {
                                    HashMap dataMap = (HashMap) LocalStorage.getInstance().readObject(file, HashMap.class);
                                    if (dataMap != null) {
                                        // Entries are re-sorted by key into a TreeMap. For the old
                                        // numeric format, "10" and "9" become 9 and 10 in numeric
                                        // order instead of the string order "10" before "9".
                                        TreeMap treeMap = new TreeMap();
                                        for (Object keyItem : dataMap.entrySet()) {
                                            HashMap.Entry entry = (HashMap.Entry) keyItem;
                                            // An entry whose key cannot be converted or compared
                                            // throws and is skipped on its own; the rest of that
                                            // file is still restored.
                                            try {
                                                // keys of the old format are numbers stored as strings
                                                treeMap.put(oldMigrationKey ? Long.valueOf((String) entry.getKey()) : entry.getKey(),
                                                        entry.getValue());
                                            } catch (Exception ignored) {}
                                        }
                                        // The sorted map is stored under the file's key, so a key
                                        // seen twice keeps only the last file read.
                                        sessionManager.modelsByPublication.put(key, treeMap);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ErrorReporter.getInstance();
            }

            PublicationCache publicationCache = PublicationCache.getInstance();
            // Publications stored under "_p" are re-added; list items that are not maps are
            // ignored. This load and the channel and user loads below are not inside a try, so an
            // exception ends run before DisplaySetupTask is posted and initialized stays false.
            ArrayList storedPublications = (ArrayList) LocalStorage.getInstance().load(ArrayList.class, "_p");
            if (storedPublications != null) {
                for (Object item : storedPublications) {
                    if (item instanceof HashMap) {
                        publicationCache.add(new PSCPublicationModel((HashMap) item));
                    }
                }
            }

            ChannelManager channelManager = ChannelManager.getInstance();
            // Every stored channel map is registered with ChannelManager. The current channel is
            // the one whose id matches the cookie "_c_c", or else the first stored channel.
            Object storedChannels = LocalStorage.getInstance().load(ArrayList.class, "_c");
            if (storedChannels != null) {
                Collection models = (Collection) storedChannels;
                ArrayList<PSCChannelModel> tmpChannelModels = new ArrayList<>();
                String savedDefaultChannelId = CookieStore.read("_c_c");

                for (HashMap channelData : (Collection<HashMap>) models) {
                    PSCChannelModel currentChannelModel = new PSCChannelModel(channelData);
                    channelManager.putModel(currentChannelModel);
                    if (currentChannelModel.getId().equals(savedDefaultChannelId)) {
                        channelModel = currentChannelModel;
                    }
                    tmpChannelModels.add(currentChannelModel);
                }

                // For example, stored channels [A, B] with cookie "B" select B; a missing or
                // unknown cookie id selects A. An empty list selects nothing.
                if (channelModel == null && tmpChannelModels.size() > 0) {
                    channelModel = tmpChannelModels.get(0);
                }

                // An already-set current channel is never overwritten by the restored choice.
                if (channelManager.currentChannel == null && channelModel != null) {
                    channelManager.setCurrentChannel(channelManager.getChannelById(channelModel.getId()));
                }
            }

            UserSession userSession = UserSession.getInstance();
            // When a user map is stored under "_u", the password under "_pw" is restored first.
            // The user model is then replaced, and a subscription is opened only when the restored
            // model has an id. Without "_u" the session is left as it is.
            Object storedUser = LocalStorage.getInstance().load(HashMap.class, "_u");
            if (storedUser instanceof HashMap) {
                Object storedPassword = LocalStorage.getInstance().load(String.class, "_pw");
                if (storedPassword != null) {
                    userSession.password = (String) storedPassword;
                }
                if ((userSession.userModel = new PSCUserModel((HashMap) storedUser)).getId() != null) {
                    PublicationChannelClient.getInstance().subscribe(userSession.userModel.getId());
                }
            }

            // Display setup runs only after all storage has been restored, so the ready callback
            // sees the restored channels, publications and user.
            MainThreadExecutor.postNow(new DisplaySetupTask(this));

        }

        /**
         * Reads display and device metrics from the initializing activity, creates the element
         * factory if needed, then marks the viewer initialized and runs the ready callback.
         */
        private static final class DisplaySetupTask implements Runnable {
            private final InitializeTask initializeTask;

            @Override
            public void run() {
                Activity activity = initializeTask.activity;
                Display display = activity.getWindowManager().getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                // As the fields are named, DeviceInfo.screenOrientation receives the width in
                // pixels and DeviceInfo.deviceClass the height, first from the window metrics.
                DeviceInfo.density = dm.density;
                DeviceInfo.screenOrientation = dm.widthPixels;
                DeviceInfo.deviceClass = dm.heightPixels;

                try {
                    Point tempOut = new Point();
                    // getRealSize returns the full display size without subtracting system
                    // decorations and overwrites the metric values. If it throws, the metric width
                    // and height are kept.
                    display.getRealSize(tempOut);
                    DeviceInfo.screenOrientation = tempOut.x;
                    DeviceInfo.deviceClass = tempOut.y;
                } catch (Exception e) {
                    DeviceInfo.screenOrientation = dm.widthPixels;
                    DeviceInfo.deviceClass = dm.heightPixels;
                }

                try {
                    // If reading the bar sizes fails, memoryThreshold, navigationBarSize and
                    // statusBarHeight are all set to 0 instead of keeping earlier values.
                    DeviceInfo.updateSystemBarSizes(activity);
                } catch (Exception e) {
                    DeviceInfo.memoryThreshold = 0;
                    DeviceInfo.navigationBarSize = 0;
                    DeviceInfo.statusBarHeight = 0;
                }

                DeviceInfo.supportsGles3();
                DeviceInfo.getMaxTextureSize();
                DeviceInfo.isArtRuntime();

                // The element factory is created only once per process, so a repeated
                // initialization keeps the existing instance.
                if (ElementFactory.instance == null) {
                    ElementFactory.instance = new ElementFactory();
                }

                // The flag is set only after every step above, so getCurrentUser and later
                // initialize calls never see partially restored state.
                initializeTask.viewer.initialized = true;

                Runnable readyCallback = initializeTask.readyCallback;
                if (readyCallback != null) {
                    readyCallback.run();
                }
            }

            DisplaySetupTask(InitializeTask initializeTask) {
                this.initializeTask = initializeTask;
            }
        }

        InitializeTask(SdkViewer viewer, Activity activity, Runnable readyCallback) {
            this.viewer = viewer;
            this.activity = activity;
            this.readyCallback = readyCallback;
        }
    }

    private static final class LinkDataTask implements Runnable {
        /**
         * Fetches link data from the links endpoint and reports through a DelegatingLinkCallback
         * that wraps the caller's callback.
         */
        private final String url;
        private final PSCLinkCompleteCallback linkCallback;

        @Override
        public void run() {
            DelegatingLinkCallback callback = new DelegatingLinkCallback(this.linkCallback);
            // The connectivity check comes first, so an offline device gets NoInternetConnection
            // even when the url is null; a null url while online gives Unknown.
            if (!ConnectivityUtil.isOnline()) {
                callback.onError(new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
            } else if (this.url != null) {
                // The url is percent-encoded as a query value. For example, "a b&c" becomes
                // "a%20b%26c", so its own "&" cannot split the query string.
                GetRequest request = new GetRequest(HostConfig.getBaseUrl() + "/api/links/get?url=" + Uri.encode(url));
                HostConfig.get(request, new LinkRequestCallback(callback));
            } else {
                callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
            }
        }

        LinkDataTask(String url, PSCLinkCompleteCallback linkCallback) {
            this.url = url;
            this.linkCallback = linkCallback;
        }
    }

    private static final class PublicationOpenTask implements Runnable {
        /**
         * Opens a publication only if its cached model exists and is synced. Failures are reported
         * as publication event 7, and only when the open is not a background one.
         */
        private final PSCPublication publication;
        private final boolean backgroundInstance;

        @Override
        public void run() {
            PSCPublicationModel publicationModel = PublicationCache.getInstance().findModel(publication);

            if (publicationModel != null && publicationModel.isSynced()) {
                String id = publicationModel.getDownloadId();
                long timestamp = publicationModel.getProjectUpdatedAt();

                // The session comes from the app.publication cache, keyed by the model's download
                // id and project update time; a null session is reported as Unknown.
                PublicationSession publicationSession = app.publication.PublicationCache.getInstance().getSession(id, timestamp, true);

                if (publicationSession == null) {
                    PSCException exception = new PSCException(PSCException.PSCExceptionType.Unknown);
                    if (!backgroundInstance) {
                        ViewerEventDispatcher.getInstance().postPublicationEvent(7, publication, exception);
                    }
                } else {
                    // The current publication, id and timestamp are recorded before
                    // ProjectOpenTask is queued, so getCurrentDisplayingPublication already
                    // returns the new publication while it opens.
                    PublicationCache.getInstance().currentPublication = publication;
                    PublicationCache.getInstance().currentId = id;
                    PublicationCache.getInstance().timestamp = timestamp;
                    MainThreadExecutor.post(new ProjectOpenTask(publicationSession, publication, id, timestamp, false, backgroundInstance));
                }
            } else {
                // A missing or unsynced model is reported as NotAllowed rather than Unknown.
                PSCException exception = new PSCException(PSCException.PSCExceptionType.NotAllowed);
                if (!backgroundInstance) {
                    ViewerEventDispatcher.getInstance().postPublicationEvent(7, publication, exception);
                }
            }
        }

        PublicationOpenTask(PSCPublication publication, boolean backgroundInstance) {
            this.publication = publication;
            this.backgroundInstance = backgroundInstance;
        }
    }

    private static final class PublicationCloseTask implements Runnable {
        /**
         * Finishes the activity of the current publication. It does nothing if there is no current
         * publication or if any link from session to manager to activity is null.
         */
        private final boolean backgroundInstance;

        @Override
        public void run() {
            if (PublicationCache.getInstance().currentPublication != null) {
                PublicationSession session = app.publication.PublicationCache.getInstance().getCurrentSession();
                if (session != null) {
                    UnitManager unitManager = session.manager;
                    if (unitManager != null) {
                        PSCProjectFolderActivity activity = unitManager.activity;
                        if (activity != null) {
                            // Closing sets isBackgrounded to false, while reload sets it to true;
                            // isClosing carries the caller's backgroundInstance flag in both
                            // tasks.
                            activity.isBackgrounded = Boolean.FALSE;
                            activity.isClosing = backgroundInstance;
                            androidx.core.app.ActivityCompat.finishAfterTransition(activity);
                        }
                    }
                }
            }
        }

        PublicationCloseTask(boolean backgroundInstance) {
            this.backgroundInstance = backgroundInstance;
        }
    }

    private static final class PublicationReloadTask implements Runnable {
        /**
         * Reloads by finishing the current publication's activity with isBackgrounded set to true.
         * It follows the same null checks as closing and returns early when nothing is displayed.
         */
        private final boolean backgroundInstance;

        @Override
        public void run() {
            PSCPublication publication = PublicationCache.getInstance().currentPublication;
            if (publication == null) {
                return;
            }

            PublicationSession session = app.publication.PublicationCache.getInstance().getCurrentSession();

            if (session != null) {
                UnitManager unitManager = session.manager;
                if (unitManager != null) {
                    PSCProjectFolderActivity activity = unitManager.activity;
                    if (activity != null) {
                        if (!backgroundInstance) {
                            // Event 8 is posted before the activity is finished, and only for a
                            // foreground reload.
                            ViewerEventDispatcher.getInstance().postPublicationEvent(8, publication, null);
                        }
                        activity.isBackgrounded = Boolean.TRUE;
                        activity.isClosing = backgroundInstance;
                        androidx.core.app.ActivityCompat.finishAfterTransition(activity);
                    }
                }
            }
        }

        PublicationReloadTask(boolean backgroundInstance) {
            this.backgroundInstance = backgroundInstance;
        }
    }

    private static final class SignInTask implements Runnable {
        /**
         * Clears the stored "_pw" password before signing in, so a sign-in by user id never keeps
         * a password from an earlier session.
         */
        private final String localUserId;
        private final PSCUser.PSCUserCallback userCallback;

        @Override
        public void run() {
            UserSession.getInstance();
            LocalStorage.getInstance().save(null, "_pw");
            SignInRequest.signIn(localUserId, null, null, userCallback);
        }

        SignInTask(String userId, PSCUser.PSCUserCallback userCallback) {
            this.localUserId = userId;
            this.userCallback = userCallback;
        }
    }

    private static final class SignOutTask implements Runnable {
        /**
         * Clears local state first and only then asks the server to sign out. The user id and
         * refresh token are captured beforehand because the clearing below removes both.
         */
        private final PSCUser.PSCUserCallback userCallback;

        @Override
        public void run() {
            PSCUserModel user = UserSession.getInstance().getUserModel();
            String refreshToken = PrefsHelper.getString("psc_refresh_auth_token");
            String userId = null;
            if (user != null) {
                userId = user.getId();
            }

            PublicationCache publicationCache = PublicationCache.getInstance();
            HashMap<String, PSCPublicationModel> models = publicationCache.modelsById;
            Collection<PSCPublicationModel> publications;
            if (models != null) {
                publications = models.values();
            } else {
                publications = null;
            }
            if (publications != null) {
                // Iterates over a copy of the models so that remove can change the cache during
                // the loop; flush runs only when the model map exists.
                for (PSCPublicationModel publicationModel : new ArrayList<>(publications)) {
                    publicationCache.remove(publicationCache.publicationsByModel.get(publicationModel));
                }
                publicationCache.flush();
            }

            UserSession userSession = UserSession.getInstance();
            // Unsubscribing, clearing "_u", the cookie and both tokens, and installing an empty
            // user model happen under the session lock, as one step for other code that also locks
            // the session.
            synchronized (userSession) {
                if (userSession.userModel.getId() != null) {
                    PublicationChannelClient.getInstance().unsubscribe(userSession.userModel.getId());
                }
                LocalStorage.getInstance().save(null, "_u");
                CookieStore.remove("_com.dratazo.dratazo.cookie");
                try {
                    PrefsHelper.remove("psc_auth_token");
                    PrefsHelper.remove("psc_refresh_auth_token");
                } catch (Exception e) {
                    ErrorReporter.getInstance();
                }
                userSession.userModel = new PSCUserModel(new HashMap<>());
            }

            // Without a user id no request is sent and the callback completes with null. With an
            // id, the body is {"query": text of SignOutUserMutation.graphql, "variables":
            // "{\"userId\":\"u1\",\"refreshToken\":\"t\"}"}, and refreshToken is left out when no
            // token was stored.
            if (userId != null) {
                PSCUser.PSCUserCallback callback = userCallback;
                String query = FileUtils.readGraphqlAsset(AppContext.getApplication(), "SignOutUserMutation.graphql");
                HashMap data = new HashMap();
                HashMap map = new HashMap();
                map.put("userId", userId);
                if (refreshToken != null) {
                    map.put("refreshToken", refreshToken);
                }
                data.put("query", query);
                data.put("variables", (new JSONObject(map)).toString());
                PostRequest request = new PostRequest(AppConfig.getString("psc_sign_out_url"));
                SignInRequest.addAppVersionHeader(request);
                // When offline, the callback still completes with null because the local sign-out
                // is already done; only a failure to build the request body reports an error.
                if (ConnectivityUtil.isOnline()) {
                    try {
                        request.body = new JsonRequestBody(new JSONObject(data));
                    } catch (Exception e) {
                        ErrorReporter.getInstance();
                        if (callback != null) {
                            callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, e));
                        }
                        return;
                    }

                    HostConfig.post(request, new SignInCallbackAdapter(callback), Boolean.TRUE);
                } else {
                    ErrorReporter.getInstance();
                    if (callback != null) {
                        callback.onComplete(null);
                    }
                }
            } else {
                if (this.userCallback != null) {
                    this.userCallback.onComplete(null);
                }
            }
        }

        SignOutTask(PSCUser.PSCUserCallback userCallback) {
            this.userCallback = userCallback;
        }
    }

}
