/*
 * Hosts the publications list fragment inside a drawer layout, with a toolbar burger button that
 * opens the drawer and an options menu offering search and refresh. onCreate builds the view and
 * posts an ActivityContentTask through refresh(). It then registers with the shared
 * ListenerRegistry so other code can call refresh(), and posts an ActivityReloadTask and a
 * PublicationsSyncRunnable for the list fragment; onDestroy removes the registration.
 * launchWithReload can request a reload from anywhere, and its boolean extra is read only in
 * onNewIntent. While the drawer is open the list's recyclerView is disabled, and back closes the
 * drawer before leaving for the home screen.
 */
package com.dratazo.viewer.activity.publications;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import appearance.AppearanceManager;
import app.loading.BaseLoadingActivity;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publications.publications.PublicationsListFragment;
import com.dratazo.viewer.activity.publications.publications.PublicationsSyncRunnable;
import com.dratazo.viewer.application.Application;

/**
 * The PublicationsActivity is the container activity for the publications list.
 */
public class PublicationsActivity extends BaseLoadingActivity implements events.RefreshCallback {

    /**
     * Helper method that will reload the activity.
     */
    public static void launchWithReload() {
        // Starts from the context Application reports as current rather than from an activity
        // instance, so it works as a static call; the extra key is a resource string that
        // onNewIntent reads back.
        Context context = Application.instance.getCurrentContext();
        Intent intent = new Intent(context, PublicationsActivity.class);
        intent.putExtra(PSCHelper.RESOURCE().getString(com.dratazo.resources.R.string.ext_need_reload), true);
        context.startActivity(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fullscreenEnabled is not declared in this class; when it is true the activity finishes
        // and the process is killed instead of being set up. Each step has its own empty catch so
        // a failure in finish() still lets the kill run, and the return skips the setup below.
        if (fullscreenEnabled) {
            // Close this instance and terminate the process

            try {
                finish();
            } catch (Exception e) {
            }
            try {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            } catch (Exception e) {
            }
            return;
        }

        // When the caller asked for no animation, overriding the pending transition with 0, 0 also
        // suppresses the enter transition.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0) {
            overridePendingTransition(0, 0);
        }

        setContentView(com.dratazo.resources.R.layout.layout_main_activity);

        // Get the activity's toolbar
        Toolbar mainToolbar = (Toolbar) findViewById(com.dratazo.resources.R.id.main_toolbar);
        // Test if there is one in the view
        if (mainToolbar != null) {
            // The toolbar is registered as the support action bar and then hidden, but it is still
            // handed to the drawer toggle below, which uses it for the navigation button.
            setSupportActionBar(mainToolbar);
            // Get action bar from compat
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Hide the action bar
                actionBar.hide();
            }
        }

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(com.dratazo.resources.R.id.drawer_layout);
        // The open and close callbacks look the list fragment up each time and disable its
        // recyclerView while the drawer covers it, enabling it again on close; both skip a missing
        // fragment or recyclerView.
        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, mainToolbar, 0, 0) {
            @Override
            public final void onDrawerOpened(View v) {
                super.onDrawerOpened(v);

                PublicationsListFragment realListFragment = (PublicationsListFragment) PublicationsActivity.this.getSupportFragmentManager().findFragmentById(com.dratazo.resources.R.id.fragment_publications_list);
                if (realListFragment != null && realListFragment.recyclerView != null) {
                    realListFragment.recyclerView.setEnabled(false);
                }
            }

            @Override
            public final void onDrawerClosed(View v) {
                super.onDrawerClosed(v);

                PublicationsListFragment realListFragment = (PublicationsListFragment) PublicationsActivity.this.getSupportFragmentManager().findFragmentById(com.dratazo.resources.R.id.fragment_publications_list);
                if (realListFragment != null && realListFragment.recyclerView != null) {
                    realListFragment.recyclerView.setEnabled(true);
                }
            }
        };

        Drawable burgerIcon = PSCHelper.RESOURCE().getDrawable(com.dratazo.resources.R.drawable.app_bar_icon_menu24dp);
        // Tinted with the SECONDARY color role, the same role onCreateOptionsMenu uses for the
        // search icon.
        burgerIcon = PSCHelper.RESOURCE().colorDrawable(burgerIcon, AppearanceManager.getInstance().getColor(AppearanceManager.ColorRole.SECONDARY));

        // Set the drawer toggle as the DrawerListener
        if (drawerLayout != null) {
            // Without this listener the onDrawerOpened and onDrawerClosed overrides above would
            // never run.
            drawerLayout.addDrawerListener(drawerToggle);
        }

        androidx.appcompat.app.ActionBarDrawerToggle toggle = drawerToggle;
        // With the drawer indicator disabled, the toggle shows the home-as-up icon, here the
        // tinted burger, and passes toolbar navigation clicks to the listener set below instead of
        // toggling the drawer itself.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(burgerIcon);
        toggle.syncState();
        drawerToggle.setToolbarNavigationClickListener(new DrawerButtonListener(drawerLayout));

        // Content is posted before the registry entry exists, so this first refresh comes from
        // onCreate itself rather than through the registry.
        refresh();

        events.ListenerRegistry registry = events.ListenerRegistry.getInstance();
        // The contains check keeps one registry entry per instance; onDestroy removes it so
        // refresh is not called on a destroyed activity.
        if (!registry.listeners.contains(this)) {
            registry.listeners.add(this);
        }

        PublicationsListFragment realListFragment = (PublicationsListFragment) getSupportFragmentManager().findFragmentById(com.dratazo.resources.R.id.fragment_publications_list);

        // Both tasks are queued rather than run inline, and the sync runnable is posted only when
        // the list fragment is found in the layout.
        runOnUiThread(new tasks.ActivityReloadTask(this));

        if (realListFragment != null) {
            PSCHelper.THREAD().runOnUiThread(new PublicationsSyncRunnable(realListFragment));
        }
    }

    @Override
    public final void refresh() {
        // Called from onCreate and by whatever notifies the registry's RefreshCallback listeners;
        // posting to the UI thread lets callers on any thread use it.
        runOnUiThread(new tasks.ActivityContentTask(this));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only an intent whose reload extra is true, such as one from launchWithReload, repeats
        // the reload and sync that onCreate does; any other intent is just stored.
        if (intent.getBooleanExtra(PSCHelper.RESOURCE().getString(com.dratazo.resources.R.string.ext_need_reload), false)) {
            PublicationsListFragment realListFragment = (PublicationsListFragment) getSupportFragmentManager().findFragmentById(com.dratazo.resources.R.id.fragment_publications_list);

            runOnUiThread(new tasks.ActivityReloadTask(this));

            if (realListFragment != null) {
                PSCHelper.THREAD().runOnUiThread(new PublicationsSyncRunnable(realListFragment));
            }
        }

        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // created the activity.
        setIntent(intent);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onDestroy() {
        // The notification helper's clear runs with this activity before the registry entry is
        // dropped and the superclass teardown runs.
        PSCHelper.NOTIFICATION().clear(this);

        events.ListenerRegistry.getInstance().listeners.remove(this);

        super.onDestroy();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(com.dratazo.resources.R.menu.menu_main, menu);
        // The accent color and the search icon tint use the same SECONDARY role; colorMenu applies
        // it across the inflated menu, and returning true lets the menu show.
        int accentColor = AppearanceManager.getInstance().getColor(AppearanceManager.ColorRole.SECONDARY);
        MenuItem menuSearch = menu.findItem(com.dratazo.resources.R.id.action_search);
        Drawable searchIcon = PSCHelper.RESOURCE().getDrawable(com.dratazo.resources.R.drawable.app_bar_icon_search24dp);
        searchIcon = PSCHelper.RESOURCE().colorDrawable(searchIcon, AppearanceManager.getInstance().getColor(AppearanceManager.ColorRole.SECONDARY));
        menuSearch.setIcon(searchIcon);
        PSCHelper.RESOURCE().colorMenu(this, menu, accentColor);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == com.dratazo.resources.R.id.action_search) {
            FrameLayout frameLayout = (FrameLayout) findViewById(com.dratazo.resources.R.id.publications_background_dim);
            View anchor = findViewById(id);
            PopupWindow searchWindow = new search.SearchPopupWindow(this);
            searchWindow.setOnDismissListener(new DimDismissListener(frameLayout));
            View popupView = searchWindow.getContentView();
            // The content view has not been laid out yet, so it is measured with unspecified specs
            // to get its natural width before it is positioned.
            popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // Shifts the popup left of the anchor. For a 400-wide popup and a 100-wide anchor,
            // xOffset is 400 - 140 = 260, so the popup is shown at x = 100 - 260 = -160 from the
            // anchor's left edge.
            int xOffset = popupView.getMeasuredWidth() - 140;
            if (anchor != null) {
                searchWindow.showAsDropDown(anchor, anchor.getWidth() - xOffset, 0);
            }
            // The dim layer is shown only when the popup was shown and the layer exists; the
            // DimDismissListener set above hides it again on dismissal.
            if (anchor != null && frameLayout != null) {
                frameLayout.setVisibility(View.VISIBLE);
            }
            return true;
        } else if (id == com.dratazo.resources.R.id.action_refresh) {
            PublicationsListFragment realListFragment = (PublicationsListFragment) getSupportFragmentManager().findFragmentById(com.dratazo.resources.R.id.fragment_publications_list);
            if (realListFragment != null) {
                // With a current channel, refresh starts its synchronize. With none, the
                // fragment's synchronization-finished callback is called directly with null, so
                // the list still gets that call without a sync.
                PSCChannel channel = PSCViewer.getInstance().getCurrentChannel();
                if (channel != null) {
                    channel.synchronize();
                } else {
                    realListFragment.onChannelSynchronizationFinish(null);
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(com.dratazo.resources.R.id.drawer_layout);
        // Back first closes an open drawer. Otherwise it launches the home screen as a new task,
        // leaving this activity in place instead of finishing it the way the default back action
        // would.
        if (drawer != null && drawer.isOpen()) {
            drawer.closeDrawers();
        } else {
            Application app = Application.instance;

            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.getCurrentContext().startActivity(startMain);
        }
    }

    /**
     * Null until onCreate assigns it.
     */
    public androidx.appcompat.app.ActionBarDrawerToggle drawerToggle = null;
}
