/*
 * Hosts one loaded publication session: onCreate takes the PublicationSession from the cache using
 * intent extras, picks a locked screen orientation from the project metrics, colors and configures
 * the drawer, and stacks a world selector (pager or recycler) between script-backed back, master
 * and overview world views in the content frame. Views talk to the script engine through the
 * session's UnitManager by evaluating window.core calls that create worlds, fire events and launch
 * go-to-view actions. Lifecycle, activity-result and memory callbacks are forwarded to the
 * elements in the manager's units map. onDestroy hands the session to a close task, resets static
 * view state and stops the local server that onCreate started.
 */
package com.dratazo.sdk.core.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import app.server.LocalServer;
import ce.ActionableElement;
import app.result.ActivityResultListener;
import files.FileCopy;
import com.eclipsesource.v8.V8Object;
import com.dratazo.app.R;
import com.dratazo.sdk.core.misc.gcm.PSCFcmListenerService;
import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.ui.activity.menu.PSCProjectFolderMenuFragment;
import com.dratazo.sdk.core.ui.manager.RunnableCompletion;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import element.Element;

import androidx.activity.result.contract.ActivityResultContracts;

import app.publication.ProjectCloseTask;
import app.publication.PublicationSession;

import reporting.ErrorReporter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.publication2.PublicationCache;

import app.device.ActivityHelper;
import app.device.ActivityNotifier;
import app.device.AssetFiles;
import app.device.DeviceInfo;
import app.device.FileUtils;
import app.device.MainThreadExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import app.context.AppContext;

import app.ui.IdleAnimationActivity;
import app.ui.KeyboardVisibilityListener;
import app.ui.ProjectFolderDownloadCallback;

import action.ActionResult;

import channel.ChannelManager;

import app.projectfolder.ProjectFolderSummaryFragment;

import task.TaskChains;

import app.viewer2.ViewerEventDispatcher;

import billing.BillingManager;

import fi.iki.elonen.NanoHTTPD;

import app.bootstrap.BootstrapManager;

import selection.WorldSelector;

import app.worlds.WorldFragment;
import app.worlds.WorldPager;

import ui.folder.FolderRecyclerView;
import ui.folder.FolderViewHolder;

import app.crop.ChildrenView;
import app.crop.ShadowLayout;
import app.crop.SnapScrollLayout;
import app.crop.ViewAddingContainer;

import com.android.billingclient.api.BillingClient;

public class PSCProjectFolderActivity extends IdleAnimationActivity implements PSCProjectFolderMenuFragment.BackListener {

    /**
     * Fallback for systemUiVisibility when the session data has no usable "sysUiVisibility" entry.
     */
    public static final int DEFAULT_INT = 0;

    /**
     * Registered in onCreate with the TakePicture contract; a successful capture is reported to
     * every element as request code 1 with RESULT_OK and no data.
     */
    public ActivityResultLauncher<Uri> pickImageLauncher = null;
    public ActivityResultLauncher shareLauncher = null;

    /**
     * Set in onCreate from the cache. When it or its manager is null, onCreate skips all view
     * setup and asks the viewer to reload. onDestroy clears it after passing it to
     * ProjectCloseTask, so the runnables and callbacks here re-read the field rather than keep
     * their own copy.
     */
    public PublicationSession projectSession = null;

    /**
     * Result of prepareShareFile: a FileProvider content uri plus the mime type MimeTypeMap gave
     * for the extension, which is null when the extension is not known.
     */
    public static final class SharedFileInfo {

        public String mimeType;
        public Uri uri;

        /**
         * The uri comes first and the mime type second, the reverse of the field order.
         */
        public SharedFileInfo(Uri uri, String mime_type) {
            this.mimeType = mime_type;
            this.uri = uri;
        }

    }

    /**
     * Listeners that back navigation closes. The last entry is the topmost: onBackPressed closes
     * only that one, and closeBackStack closes every entry from the end. The field is set to null
     * in onDestroy, and closeBackStack checks for that.
     */
    public ArrayList<ActivityResultListener> backStack = new ArrayList<>();
    /**
     * Read only in onDestroy together with isClosing and passed to ProjectCloseTask, so any change
     * to either flag must happen before the activity is destroyed.
     */
    public Boolean isBackgrounded = false;
    public Boolean isClosing = false;
    /**
     * Loaded from the session's "sysUiVisibility". ActivityHelper.applyFullscreen receives it in
     * onCreate and again on every window focus gain, and only the value 2 keeps the drawer's
     * fitsSystemWindows setting.
     */
    public int systemUiVisibility = 0;
    /**
     * Holds either a WorldPager or a FolderRecyclerView. Every use in this class casts it to
     * WorldSelector, so any type stored here must implement that interface.
     */
    public ViewGroup projectView = null;
    /**
     * Pending geolocation prompts grouped by permission request code, with each entry holding a
     * "callback" and an "origin". Lookups pass an int request code, which boxes to Integer, so an
     * entry stored under a Long key would never be found.
     */
    public HashMap<Number, ArrayList<HashMap<String, Object>>> permissionRequests = new HashMap<>();

    /**
     * Runs only when the app mode is 2 and the displayed publication is not already downloading. A
     * waiting download is started with the callback and the flag true. Otherwise, if new content
     * is waiting to be shown, the callback's onComplete runs at once. It is called after the first
     * view setup and again on each new intent.
     */
    public final void checkPublicationUpdate() {
        if (AppContext.getAppMode() == 2) {
            // check if app content has been updated
            final PSCPublication publication = PSCViewer.getInstance().getCurrentDisplayingPublication();
            if (publication != null && !publication.isDownloading()) {
                ProjectFolderDownloadCallback callback = new ProjectFolderDownloadCallback(this);
                if (publication.isUpdateWaitingToDownload()) {
                    // reload for download new content
                    publication.download(callback, true);
                } else {
                    if (publication.isUpdateWaitingToDisplay()) {
                        // reload for display new content
                        callback.onComplete(publication);
                    }
                }
            }
        }
    }

    /**
     * Closes listeners from the newest to the oldest, and each one is removed before it is closed.
     * Example: with three entries it removes and closes indexes 2, 1, then 0. If a close call
     * shrinks backStack, the bounds check skips indexes that no longer exist instead of throwing.
     */
    public final void closeBackStack() {
        if (this.backStack != null && this.backStack.size() > 0) {
            for (int i = this.backStack.size() - 1; i >= 0; i += -1) {
                if (i < this.backStack.size()) {
                    final ActivityResultListener resultListener = this.backStack.remove(i);
                    if (resultListener != null) {
                        resultListener.close();
                    }
                }
            }
        }
    }

    /**
     * Reuses the unit that the manager already holds for worldId. Otherwise it creates one
     * (ViewAddingContainer for "overview", ChildrenView for all others), binds it and registers it
     * so the next call finds it. It then shows the view, queues the script work that creates the
     * world, sizes the view from the project metrics and moves it into the content frame.
     */
    public final void showPageView(final String worldId) {
        // When present, the metrics map must hold Numbers for width, height, left and top, or the
        // casts below throw. When it is absent the view keeps WRAP_CONTENT.
        Map<String, Object> extraParams = (Map<String, Object>)this.projectSession.data.get("projectMetrics");

        ShadowLayout viewGroup = (ShadowLayout)projectSession.manager.getUnit(worldId);
        if (viewGroup == null) {
            ChildrenView worldView;
            if ("overview".equals(worldId)) {
                worldView = new ViewAddingContainer(PSCProjectFolderActivity.this);
            } else {
                worldView = new ChildrenView(PSCProjectFolderActivity.this);
            }
            viewGroup = worldView;
            worldView.bind(projectSession.manager, worldId, null);
            viewGroup.setBackgroundColor(Color.TRANSPARENT);
            this.projectSession.manager.registerView(viewGroup, worldId);
        }
        viewGroup.onShow();

        // The runnable checks projectSession again when it runs, so nothing is evaluated after
        // onDestroy has cleared it. The two events are fired only after createWorld returns a
        // result, so script listeners see creationCompleted and WORLD_LOADED after the world
        // exists.
        viewGroup.pendingLayoutAction = new Runnable() {
            @Override
            public void run() {
                final PublicationSession session = projectSession;
                if (session != null && session.manager != null) {
                    session.manager.evaluateScript("window.core.createWorld('" + worldId + "')", new UnitManager.ScriptCallback(){
                        @Override
                        public void onResult(V8Object result) {
                            final PublicationSession session = projectSession;
                            if (session != null && session.manager != null) {
                                session.manager.evaluateScript("window.core.triggerEvent('" + worldId + "', 'creationCompleted')", null);
                                projectSession.manager.evaluateScript("window.core.triggerEvent('" + worldId + "', 'WORLD_LOADED')", null);
                            }
                        }
                    });
                }
            }
        };

        // Example: metrics width 1024, height 768, left 0, top 20 give a 1024×768 view placed 20
        // px below the frame's top edge.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (extraParams != null) {
            params.width = ((Number)extraParams.get("width")).intValue();
            params.height = ((Number)extraParams.get("height")).intValue();
            params.leftMargin = ((Number)extraParams.get("left")).intValue();
            params.topMargin = ((Number)extraParams.get("top")).intValue();
        }

        // A reused unit may still be attached from an earlier call, and addView throws
        // IllegalStateException for a child that already has a parent.
        if (viewGroup.getParent() != null) {
            ViewGroup parentView = (ViewGroup)viewGroup.getParent();
            parentView.removeView(viewGroup);
        }

        // Views are appended to the same FrameLayout, so each call draws above the earlier ones.
        // The order of calls in onCreate therefore sets the stacking.
        ViewGroup layout = (ViewGroup)findViewById(R.id.psc_project_folder_content);
        layout.addView(viewGroup, params);
    }

    /**
     * Finds the position of folderId in "viewFolderIds", but only when "worldIds" has an entry for
     * that folder, and hands that position to the selector. Example: folders [a, b, c] with
     * folderId "b" selects position 1. An unknown id, or missing session lists, changes nothing.
     */
    public final void scrollToWorld(final String folderId) {
        ArrayList<String> folders = (ArrayList<String>)this.projectSession.data.get("viewFolderIds");
        Map<String, Object> worlds = (Map<String, Object>)this.projectSession.data.get("worldIds");
        if (folders == null || worlds == null) {
            return;
        }

        for (int i = 0; i < folders.size(); i += 1) {
            ArrayList<String> folderWorlds = (ArrayList<String>) worlds.get(folders.get(i));
            // Both callers (the script's goToView and the summary list) pass a folder id.
            if (folderWorlds != null && folders.get(i).equals(folderId)) {
                final int index = i;
                // The selector change is queued through MainThreadExecutor.post instead of being
                // applied inline.
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        WorldSelector view = (WorldSelector)projectView;
                        view.setCurrentPosition(index);
                    }
                });
                break;
            }
        }
    }

    /**
     * Turns deep-link data stored on the cached publication model into a go-to-view script action.
     * The keys are chosen by the current project key: "mobile", "tablet" or "desktop" select the
     * matching world and state ids, and any other key yields nothing. A state is sent only
     * together with a non-empty world id.
     */
    public final void navigateToState() {
        final PSCPublication publication = PSCViewer.getInstance().getCurrentDisplayingPublication();
        Map<String, String> navigationData = null;
        if (publication != null) {
            PublicationCache cache = PublicationCache.getInstance();
            PSCPublicationModel model = cache.findModelById(publication.getId());
            if (model != null && model.extraData != null) {
                String currentProjectKey = publication.getCurrentProjectKey();
                HashMap extraData = model.extraData;
                String worldId = null;
                String stateId = null;
                if ("mobile".equals(currentProjectKey)) {
                    worldId = (String)extraData.get("mobile_world_id");
                    stateId = (String)extraData.get("mobile_state_id");
                }
                else if ("tablet".equals(currentProjectKey)) {
                    worldId = (String)extraData.get("tablet_world_id");
                    stateId = (String)extraData.get("tablet_state_id");
                }
                else if ("desktop".equals(currentProjectKey)) {
                    worldId = (String)extraData.get("desktop_world_id");
                    stateId = (String)extraData.get("desktop_state_id");
                }
                if (worldId != null && !TextUtils.isEmpty(worldId)) {
                    navigationData = new HashMap<>();
                    navigationData.put("world", worldId);
                    if (stateId != null && !TextUtils.isEmpty(stateId)) {
                        navigationData.put("state", stateId);
                    }
                }
            }
        }

        // extraData is cleared even when no target was built, so a stored target is used at most
        // once. Later calls from onNewIntent will not replay it.
        if (publication != null) {
            PublicationCache cache = PublicationCache.getInstance();
            final PSCPublicationModel model = cache.findModelById(publication.getId());
            if (model != null) {
                model.extraData = null;
            }
        }

        // If the session or its manager is gone at this point, the target is dropped, because
        // extraData has already been cleared.
        if (navigationData != null && this.projectSession != null && this.projectSession.manager != null) {
            String worldId = navigationData.get("world");
            if (worldId != null) {
                String stateId = navigationData.get("state");
                if (stateId != null) {
                    // actionType 1 with targetUID is the same action payload that
                    // handlePendingNotification sends; stateId is added only when one was stored.
                    this.projectSession.manager.evaluateScript("window.core.triggerFunction('eventsListener', 'launchActions', [[{ event: 'GotoviewActionEvent', params: { actionType: 1, targetUID: '" + worldId + "', stateId: '" + stateId + "'} }]])", null);
                } else {
                    this.projectSession.manager.evaluateScript("window.core.triggerFunction('eventsListener', 'launchActions', [[{ event: 'GotoviewActionEvent', params: { actionType: 1, targetUID: '" + worldId + "'} }]])", null);
                }
            }
        }
    }

    /**
     * Uses the world id that PSCFcmListenerService left in its static field. The id is read and
     * cleared only while a publication is displayed, so it waits for a later call otherwise. Once
     * cleared it is lost if no session manager is available to run the action.
     */
    public final void handlePendingNotification() {
        final PSCPublication publication = PSCViewer.getInstance().getCurrentDisplayingPublication();
        if (publication != null) {
            String wid = PSCFcmListenerService.pendingWid;
            if (wid != null) {
                PSCFcmListenerService.pendingWid = null;
            }

            if (wid != null) {
                if (this.projectSession != null && this.projectSession.manager != null) {
                    this.projectSession.manager.evaluateScript("window.core.triggerFunction('eventsListener', 'launchActions', [[{ event: 'GotoviewActionEvent', params: { actionType: 1, targetUID: '" + wid + "'} }]])", null);
                }
            }
        }
    }

    /**
     * Copies a publication file into a temporary share file and returns a content uri for it, or
     * null when the file is missing or any step throws. A path containing "-extract/" is mapped
     * into the matching archive. Example: "pubs/p1-extract/img/a.png" takes the text after the
     * 9-character marker, "img/a.png", and appends it to AssetFiles.getFile("pubs/p1.zip").
     */
    public final SharedFileInfo prepareShareFile(String path) {
        int offset = path.indexOf("-extract/");
        File sourceFile = null;
        if (offset != -1) {
            String relativePath = path.substring(offset + 9);
            File baseFile = AssetFiles.getFile(path.substring(0, offset) + ".zip");
            sourceFile = new File(baseFile.getPath() + "/" + relativePath);
        } else {
            sourceFile = AssetFiles.getFile(path);
        }
        // Second lookup: the path is appended directly to the app files directory path with no
        // separator added.
        if (!sourceFile.exists()) {
            sourceFile = new File(FileUtils.getFilesDirPath() + path);
        }
        if (sourceFile.exists()) {
            try {
                // Example: "img/a.png" gives "png" and so "image/png". A path with no extension is
                // treated as "jpg".
                String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                if (extension == null || extension.isEmpty()) {
                    extension = "jpg";
                }
                String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                File shareFile = null;
                // The suffix becomes, for example, ".png". File.createTempFile places generated
                // characters between "share" and this suffix, so repeated shares do not overwrite
                // each other.
                String shareFileName = ".";
                shareFileName += extension;
                try {
                    // Any failure here, including a null external Pictures directory, leaves
                    // shareFile null instead of ending the method. Later failures are turned into
                    // a null result by the outer catch.
                    File root = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    if (!root.exists()) {
                        root.mkdirs();
                    }
                    shareFile = File.createTempFile("share", shareFileName, root);
                } catch (Exception notused) {
                    shareFile = null;
                }
                FileCopy.copy(sourceFile, shareFile);
                // FileProvider needs a provider declared with this exact authority whose paths
                // cover the external Pictures directory. Otherwise it throws and the method
                // returns null.
                Uri fileUri = FileProvider.getUriForFile(this, AppContext.getAppId() + ".fileprovider", shareFile);
                return new SharedFileInfo(fileUri, mimetype);
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Called by the menu fragment. Unlike the system back key, it closes every back-stack
     * listener, not just the top one, before posting publication event 10 for the current
     * publication.
     */
    @Override
    public final void onBackClicked() {
        PSCPublication publication = PublicationCache.getInstance().currentPublication;
        this.closeBackStack();
        ViewerEventDispatcher.getInstance().postPublicationEvent(10, publication, null);
    }

    /**
     * Forwards every result to each element in the manager's units. This needs projectSession and
     * its manager to be non-null.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        for (Element element : this.projectSession.manager.units.values()) {
            element.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The steps are checked in order: an open drawer is closed; an empty back stack posts
     * publication event 10; otherwise only the topmost listener is removed and closed. If the
     * drawer layout is not found, the back key does nothing, because super is never called.
     */
    @Override
    public final void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.psc_project_folder_drawer_layout);
        if (drawer != null) {
            if (drawer.isOpen()) {
                drawer.closeDrawers();
            } else if (this.backStack.size() == 0) {
                PSCPublication publication = PublicationCache.getInstance().currentPublication;
                ViewerEventDispatcher.getInstance().postPublicationEvent(10, publication, null);
            } else {
                this.backStack.remove(this.backStack.size() - 1).close();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // These two extras select the session in the cache; a missing time defaults to 0.
        final String publicationId = intent.getStringExtra("psc_p_id");
        long time = intent.getLongExtra("psc_p_time", 0);

        // The shared server is created on first use. A start failure is reported and the rest of
        // setup continues.
        try {
            if (LocalServer.instance == null) {
                LocalServer.instance = new LocalServer();
            }
            LocalServer.instance.start();
        } catch (Exception ex) {
            ErrorReporter.getInstance().reportError(ex);
        }

        // This uses app.publication.PublicationCache, a different class from the imported
        // app.publication2.PublicationCache used elsewhere in this activity.
        this.projectSession = app.publication.PublicationCache.getInstance().getSession(publicationId, time, false);
        this.setContentView(R.layout.psc_project_folder_activity);

        PSCChannel currentChannel = ChannelManager.getInstance().currentChannel;
        ArrayList<PSCChannel> channels = ChannelManager.getInstance().getChannels();
        // Example: with channels enabled, a single channel whose type is not Multiple leaves the
        // drawer locked closed.
        boolean drawerEnabled = AppContext.isChannelsDisabled() || (currentChannel != null && currentChannel.getType() == PSCChannel.PSCChannelType.Multiple) || (channels != null && channels.size() > 1);

        final ViewGroup viewGroup = (ViewGroup)findViewById(R.id.psc_project_folder_content);
        final DrawerLayout drawer = (DrawerLayout)findViewById(R.id.psc_project_folder_drawer_layout);

        boolean preventScreenLock = false;
        if (projectSession != null && projectSession.manager != null) {
            final int currentOrientation = getResources().getConfiguration().orientation;
            // Tablets default to landscape and phones to portrait. Project metrics override this:
            // width >= height means landscape, so a square project is landscape, and 768×1024 is
            // portrait. Missing or malformed metrics fall back to the device default.
            int newOrientation = DeviceInfo.isTablet() ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
            final Map pubData = this.projectSession.data;
            if (pubData != null) {
                try {
                    Map<String, Object> extraParams = (Map<String, Object>)pubData.get("projectMetrics");
                    int pubWidth = ((Number)extraParams.get("width")).intValue();
                    int pubHeight = ((Number)extraParams.get("height")).intValue();
                    if (pubWidth >= pubHeight) {
                        newOrientation = Configuration.ORIENTATION_LANDSCAPE;
                    } else {
                        newOrientation = Configuration.ORIENTATION_PORTRAIT;
                    }
                } catch (Exception ex) {
                    newOrientation = DeviceInfo.isTablet() ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
                }
            }

            // When the current orientation differs from the target, the activity is locked to the
            // target.
            if (currentOrientation != newOrientation) {
                if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // portrait
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // landscape
                }
            } else {
                // When the orientation already matches, it is locked to the current physical
                // rotation, reverse variants included, so turning the device does not flip the
                // layout. The rotation is read from the window manager first and then from the
                // system-service display when one exists.
                WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                final Display display = (windowManager != null ? windowManager.getDefaultDisplay() : null);
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                int orientation = getResources().getConfiguration().orientation;
                if (display != null) {
                    rotation = display.getRotation();
                }
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // portrait
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); // reverse portrait
                    }
                }
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // landscape
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); // reverse landscape
                    }
                }
            }

            // Gives the manager a reference back to this activity.
            this.projectSession.manager.activity = this;
            int color = Color.BLACK;
            try {
                // Only the low 24 bits are kept, so the result is always opaque. Example:
                // 0x80336699 becomes 0xFF336699. A missing value fails when unboxed and is caught,
                // leaving black.
                color = (Integer)this.projectSession.data.get("bgColor");
                color = Color.rgb((color & 0xff0000) >> 16, (color & 0xff00) >> 8, (color & 0xff));
            } catch (Throwable th1) {}
            try {
                // A missing entry fails when unboxed and is caught, leaving false.
                preventScreenLock = (Boolean)this.projectSession.data.get("preventScreenLock");
            } catch (Throwable ignore) {}
            final ArrayList<String> folderIds = (ArrayList<String>)this.projectSession.data.get("viewFolderIds");
            final Map<String, Object> worlds = (Map<String, Object>)this.projectSession.data.get("worldIds");

            if (viewGroup != null) {
                viewGroup.setBackgroundColor(color);
            }

            if (drawer != null) {
                try {
                    this.systemUiVisibility = (Integer)this.projectSession.data.get("sysUiVisibility");
                } catch (Throwable ignore) {
                    this.systemUiVisibility = DEFAULT_INT;
                }

                if (systemUiVisibility != 2) {
                    drawer.setFitsSystemWindows(false);
                }
                // Locked closed unless drawerEnabled; the listener then syncs the summary list
                // with the selector.
                drawer.setDrawerLockMode(!drawerEnabled ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
                drawer.addDrawerListener(new DrawerLayout.DrawerListener() {

                    @Override
                    public void onDrawerStateChanged(int newState) {
                    }

                    @Override
                    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                    }

                    // Highlights the summary row that matches the selector's current position. The
                    // position is 0 when there is no project view yet.
                    @Override
                    public void onDrawerOpened(@NonNull View drawerView) {
                        PSCProjectFolderMenuFragment fragment = (PSCProjectFolderMenuFragment)PSCProjectFolderActivity.this.getSupportFragmentManager().findFragmentById(R.id.psc_project_folder_menu_fragment);
                        if (fragment != null) {
                            Fragment summaryFragment = fragment.getChildFragmentManager().findFragmentByTag("psc_m_f_tag");
                            if (summaryFragment instanceof ProjectFolderSummaryFragment) {
                                ProjectFolderSummaryFragment summaryBase = (ProjectFolderSummaryFragment)summaryFragment;
                                if (summaryBase.menuList != null) {
                                    FragmentActivity current = summaryBase.getActivity();
                                    if (current instanceof PSCProjectFolderActivity) {
                                        PSCProjectFolderActivity activity = (PSCProjectFolderActivity)current;
                                        int index = 0;
                                        if (activity.projectView != null) {
                                            WorldSelector view = (WorldSelector)activity.projectView;
                                            index = view.getCurrentPosition();
                                        }
                                        summaryBase.menuList.setItemChecked(index, true);
                                    }
                                }
                            }
                        }
                    }

                    // Clearing the choices and requesting layout removes the highlight, so the
                    // next opening starts with no stale row.
                    @Override
                    public void onDrawerClosed(@NonNull View drawerView) {
                        PSCProjectFolderMenuFragment fragment = (PSCProjectFolderMenuFragment)PSCProjectFolderActivity.this.getSupportFragmentManager().findFragmentById(R.id.psc_project_folder_menu_fragment);
                        if (fragment != null) {
                            Fragment summaryFragment = fragment.getChildFragmentManager().findFragmentByTag("psc_m_f_tag");
                            if (summaryFragment instanceof ProjectFolderSummaryFragment) {
                                ProjectFolderSummaryFragment summaryBase = (ProjectFolderSummaryFragment)summaryFragment;
                                if (summaryBase.menuList != null) {
                                    summaryBase.menuList.clearChoices();
                                    summaryBase.menuList.requestLayout();
                                }
                            }
                        }
                    }
                });
            }

            ActivityHelper.applyFullscreen(this, this.systemUiVisibility);

            // The billing singleton serves one activity at a time. If it belongs to another one,
            // it is detached and a new BillingClient is built here with the manager as the
            // purchase listener. onDestroy detaches it again.
            BillingManager billingManager = BillingManager.getInstance();
            if (billingManager.activity != this) {
                billingManager.detach(this);
                billingManager.activity = this;
                billingManager.client = BillingClient.newBuilder(this).setListener(billingManager).enablePendingPurchases().build();
            }

            // This brings onLowMemory and onTrimMemory from the application to this activity;
            // onDestroy unregisters it.
            AppContext.getApp().registerComponentCallbacks(this);

            ViewGroup contentView = (ViewGroup)findViewById(android.R.id.content);
            View mainView = contentView.getChildAt(0);
            mainView.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardVisibilityListener(mainView, this));

            // World display needs at least one folder and one world entry.
            if (folderIds != null && folderIds.size() > 0 && worlds != null && worlds.size() > 0) {
                DeviceInfo.pendingBytes = 0;

                ArrayList<String> ids = (ArrayList<String>)this.projectSession.data.get("viewFolderIds");
                // The first folder's entry must be a non-empty list, or this line throws.
                ArrayList<String> wids = (ArrayList<String>)((Map<String, Object>) this.projectSession.data.get("worldIds")).get(ids.get(0));
                this.projectSession.manager.evaluateScript("window.core.triggerEvent('" + wids.get(0) + "', 'WORLD_DISPLAYED')", null);

                Map<String, Object> extraParams = (Map<String, Object>)this.projectSession.data.get("projectMetrics");

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // A missing "navigation" flag selects the recycler.
                if (this.projectSession.data.get("navigation") != null && (Boolean)this.projectSession.data.get("navigation")) {
                    this.projectView = new WorldPager(this, this.projectSession);
                } else {
                    this.projectView = new FolderRecyclerView(this, this.projectSession);
                }
                if (extraParams != null) {
                    params.width = ((Number)extraParams.get("width")).intValue();
                    params.height = ((Number)extraParams.get("height")).intValue();
                    params.leftMargin = ((Number)extraParams.get("left")).intValue();
                    params.topMargin = ((Number)extraParams.get("top")).intValue();
                }

                // The stacking order from bottom to top is back world, selector, master world,
                // overview. Navigation, notification and update checks run only after these views
                // exist.
                showPageView((String)this.projectSession.data.get("backId"));
                ViewGroup layout = (ViewGroup)findViewById(R.id.psc_project_folder_content);
                layout.addView(this.projectView, params);
                showPageView((String)this.projectSession.data.get("masterId"));
                showPageView("overview");
                navigateToState();
                handlePendingNotification();
                checkPublicationUpdate();
            }

            boolean hasAction = false;
            for (Element element : this.projectSession.manager.units.values()) {
                if (element instanceof ActionableElement) {
                    hasAction = true;
                    break;
                }
            }
            // A loading overlay with a white spinner is shown only when some element is an
            // ActionableElement.
            if (hasAction) {
                // Keep the loading overlay visible until every actionable element has completed
                final FrameLayout overlay = (FrameLayout) findViewById(R.id.psc_project_folder_overlay);
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.psc_project_folder_overlay_progressbar);
                if (progressBar != null) {
                    progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                }
                overlay.setVisibility(View.VISIBLE);
                UnitManager manager = this.projectSession.manager;
                // The overlay is hidden through runOnUiThread, so the view is changed on the UI
                // thread whichever thread runs the completion.
                Runnable onActionsReady = new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                overlay.setVisibility(View.GONE);
                            }
                        });
                        ErrorReporter.getInstance();
                    }
                };
                ArrayList<ActionResult> actions = new ArrayList<>();
                for (Element element : manager.units.values()) {
                    if (element instanceof ActionableElement) {
                        actions.add(((ActionableElement) element).getActionResult());
                    }
                }
                if (actions.isEmpty()) {
                    onActionsReady.run();
                } else {
                    new TaskChains();
                    TaskChains.whenAll(actions.toArray(new ActionResult[actions.size()])).then(new RunnableCompletion(onActionsReady));
                }
            }
        } else {
            PSCViewer.getInstance().reloadCurrentPublication(false);
        }

        // This keeps the screen on only while this activity's window is visible.
        if (preventScreenLock) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // registerForActivityResult must be called before the activity is started, which is why it
        // happens in onCreate. A true result means the picture was saved.
        this.pickImageLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                if (result == true) {
                    for (Element element : projectSession.manager.units.values()) {
                        element.onActivityResult(1, Activity.RESULT_OK, null);
                    }
                }
            }
        });

        // Switches the bootstrap manager to the viewer's current channel when the viewer has one.
        BootstrapManager bm = BootstrapManager.getInstance();
        PSCViewer viewer = PSCViewer.getInstance();
        PSCChannel currentViewerChannel = viewer.getCurrentChannel();
        if (currentViewerChannel != null) {
            bm.switchChannel(currentViewerChannel, false);
        }
    }

    /**
     * Tears down in order: callbacks are unregistered, the session goes to its close task with
     * snapshots of the two flags, the selector is cleared, fields are nulled, static view state is
     * reset, billing is detached, and the local server is stopped.
     */
    @Override
    public final void onDestroy() {
        ErrorReporter.getInstance();

        AppContext.getApp().unregisterComponentCallbacks(this);
        ActivityNotifier.unregister(this);

        final PublicationSession session = this.projectSession;
        if (session != null) {
            final Boolean backgrounded = isBackgrounded;
            final Boolean closing = isClosing;
            // The session is captured before projectSession is cleared a few lines below, so the
            // close task still receives it.
            MainThreadExecutor.execute(new ProjectCloseTask(session, backgrounded, closing));
        }

        ViewGroup view = this.projectView;
        if (view != null) {
            WorldSelector selector = (WorldSelector)view;
            selector.clear();
        }

        this.projectSession = null;
        this.projectView = null;
        this.backStack = null;
        // These statics outlive the activity. Resetting them lets the next instance run its
        // first-load behavior again and start with empty saved scroll offsets.
        WorldFragment.firstWorldPending = true;
        FolderViewHolder.pendingFirstLoad = true;
        SnapScrollLayout.savedOffsets = new HashMap<>();

        BillingManager.getInstance().detach(this);

        // The server is created here if needed only so that the stop call always has an instance.
        if (LocalServer.instance == null) {
            LocalServer.instance = new LocalServer();
        }
        NanoHTTPD server = LocalServer.instance;
        // Stop the local server and close its open connections; failures are logged by the server
        server.stop();

        super.onDestroy();
    }

    /**
     * Frees the manager's resources; later use must expect the released state.
     */
    @Override
    public final void onLowMemory() {
        final PublicationSession session = this.projectSession;
        if (session != null && session.manager != null) {
            session.manager.release();
        }
        super.onLowMemory();
    }

    /**
     * Only state kept outside the intent is acted on: the model's extraData, the static pending
     * notification id and the publication update flags. setIntent runs last, so getIntent still
     * returns the old intent during these calls.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        navigateToState();
        handlePendingNotification();
        checkPublicationUpdate();
        setIntent(intent);
    }

    /**
     * Elements pause before the activity's own pause.
     */
    @Override
    public final void onPause() {
        final PublicationSession session = this.projectSession;
        if (session != null && session.manager != null) {
            for (Element element : this.projectSession.manager.units.values()) {
                element.onPause();
            }
        }
        super.onPause();
    }

    /**
     * Only the first grant result counts. Example: [GRANTED, DENIED] allows, and an empty array
     * (cancelled) denies. Each geolocation callback is answered with retain false, so the choice
     * is not remembered. The list is then replaced with an empty one so the same callbacks are not
     * invoked twice.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ArrayList<HashMap<String, Object>> list = this.permissionRequests.get(requestCode);
        if (list != null) {
            boolean allowed = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            for (HashMap<String, Object> item : list) {
                Object callback = item.get("callback");
                Object origin = item.get("origin");
                if (callback instanceof GeolocationPermissions.Callback) {
                    ((GeolocationPermissions.Callback)callback).invoke((String)origin, allowed, false);
                }
            }
            this.permissionRequests.put(requestCode, new ArrayList<>());
        }
    }

    /**
     * Elements resume before super.onResume runs.
     */
    @Override
    public final void onResume() {
        final PublicationSession session = this.projectSession;
        if (session != null && session.manager != null) {
            for (Element element : this.projectSession.manager.units.values()) {
                element.onResume();
            }
        }

        super.onResume();

        BillingManager.getInstance();
    }

    /**
     * Only TRIM_MEMORY_RUNNING_CRITICAL releases the manager; other levels just reach super.
     */
    @Override
    public final void onTrimMemory(int level) {
        if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            final PublicationSession session = this.projectSession;
            if (session != null && session.manager != null) {
                session.manager.release();
            }
        }
        super.onTrimMemory(level);
    }

    /**
     * Applies the same visibility again whenever the window regains focus, restoring the
     * fullscreen flags chosen in onCreate.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ActivityHelper.applyFullscreen(this, systemUiVisibility);
        }
    }

    /**
     * Returning false means no options menu is shown.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
