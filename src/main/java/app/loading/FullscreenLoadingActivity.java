/*
 * Full-screen loading screen that hides the system UI and shows a colored background, a progress
 * bar and a label. onCreate binds the views and posts ProgressColorRunnable. In dynamic-loading
 * mode it also registers the activity with ListenerRegistry and loads a logo, so that refresh can
 * later animate new colors. Otherwise it loads a background image that matches the orientation.
 * The started and colorsReady flags form a handshake: whichever of onStart and
 * ProgressColorRunnable finishes second calls onColorsReady. The public setters check the current
 * view state on the calling thread and post a change only when the value differs.
 */
package app.loading;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import events.ListenerRegistry;
import events.RefreshCallback;

import appearance.AppearanceManager;

import com.dratazo.resources.R;
import com.dratazo.sdk.external.PSCHelper;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

@SuppressLint("Registered")
public class FullscreenLoadingActivity extends BaseLoadingActivity implements RefreshCallback {

    public ProgressBar progressBar;
    public TextView progressLabel;
    public ViewGroup progressContainer;
    public ViewGroup backgroundContainer;
    /**
     * Shared with AnimateBackgroundRunnable, which replaces it on each refresh; onDestroy cancels
     * and clears it.
     */
    public ObjectAnimator colorAnimator;
    /**
     * Set on the first onStart and never reset, so later restarts do not call onColorsReady again.
     */
    public boolean started = false;
    /**
     * Set by ProgressColorRunnable once the initial colors have been applied.
     */
    public boolean colorsReady = false;

    /**
     * A call that matches the bar's current mode posts nothing; only a real change is queued to
     * the UI thread.
     */
    public final void setIndeterminateMode(boolean indeterminate) {
        if (progressBar.isIndeterminate() != indeterminate) {
            final boolean _indeterminate = indeterminate;
            PSCHelper.THREAD().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setIndeterminate(_indeterminate);
                        }
                    });
        }
    }

    public final void setProgressLabel(String label) {
        // A null label is ignored. contentEquals compares against the displayed CharSequence, so
        // setting the same text again posts nothing.
        if (label != null && !label.contentEquals(progressLabel.getText())) {
            final String _label = label;
            PSCHelper.THREAD().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            progressLabel.setText(_label);
                        }
                    });
        }
    }

    public final void setProgressVisible(Boolean visible) {
        // INVISIBLE hides the container but keeps its layout space, so the screen does not shift
        // when it reappears.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        if (progressContainer.getVisibility() != visibility) {
            final int _visibility = visibility;
            PSCHelper.THREAD().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            progressContainer.setVisibility(_visibility);
                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied again in onWindowFocusChanged, each time the window regains focus.
        PSCHelper.ACTIVITY().hideSystemUI(this);

        // Setup animation
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0) {
            // Turns off the enter transition when the launching intent asked for no animation.
            overridePendingTransition(0, 0);
        }

        // Setup content
        setContentView(R.layout.layout_fullscreen_loading_activity);
        backgroundContainer = findViewById(R.id.fullscreen_loading_layout);
        progressContainer = findViewById(R.id.fullscreen_loading_progress_container);
        progressBar = findViewById(R.id.fullscreen_loading_progress_bar);
        progressLabel = findViewById(R.id.fullscreen_loading_progress_label);
        // Colors the progress and background, then lets onColorsReady run once started.
        PSCHelper.THREAD().runOnUiThread(new ProgressColorRunnable(this));

        // An empty callback: load success or failure of the images below triggers nothing.
        Callback loadCallBack = new Callback.EmptyCallback() {};

        if (AppearanceManager.getInstance().dynamicLoading) {
            AppCompatImageView loadingIv =
                    findViewById(R.id.fullscreen_loading_image);

            ListenerRegistry registry = ListenerRegistry.getInstance();
            // The contains check keeps a recreated activity from being registered twice for
            // refresh.
            if (!registry.listeners.contains(this)) {
                // After this, refresh is called through the registry when colors change; onDestroy
                // removes the entry under the same dynamicLoading condition.
                registry.listeners.add(this);
            }

            if (loadingIv != null) {
                RequestCreator imageToLoad =
                        Picasso.get()
                                .load(R.drawable.image_logo_custom);
                // noFade shows the image without a cross-fade, fit defers loading until the view
                // has a size, and centerInside scales the image to fit inside that size while
                // keeping its aspect ratio.
                imageToLoad.noFade();
                imageToLoad.fit();
                imageToLoad.centerInside();
                imageToLoad.into(loadingIv, loadCallBack);
            }
        } else {
            AppCompatImageView imgBgIv =
                    findViewById(R.id.fullscreen_bg_image);
            if (imgBgIv != null) {
                // The drawable is chosen from the orientation at creation time;
                // onConfigurationChanged repeats this choice for the new orientation.
                int bgResId = getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE ?
                        R.drawable.background_image_landscape : R.drawable.background_image_portrait;

                RequestCreator bgToLoad =
                        Picasso.get()
                                .load(bgResId);

                bgToLoad.noFade();
                bgToLoad.fit();
                bgToLoad.centerInside();
                bgToLoad.into(imgBgIv, loadCallBack);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The running animator is stopped so that it no longer changes the background of a
        // destroyed activity.
        if (colorAnimator != null) {
            if (colorAnimator.isRunning()) {
                colorAnimator.cancel();
            }
            colorAnimator = null;
        }

        if (AppearanceManager.getInstance().dynamicLoading) {
            ListenerRegistry.getInstance().listeners.remove(this);
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onColorsReady runs here only if ProgressColorRunnable has already finished; otherwise
        // that runnable calls it.
        if (!started) {
            started = true;
            if (colorsReady) {
                onColorsReady();
            }
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            PSCHelper.ACTIVITY().hideSystemUI(this);
        }
    }

    /**
     * Hook for subclasses, called once when the colors are applied and the activity has started;
     * it does nothing by default.
     */
    public void onColorsReady() {}

    @Override
    public final void onBackPressed() {}

    @Override
    public final void finish() {
        // Calls after the first finish are ignored.
        if (!isFinishing()) {
            super.finish();
        }
    }

    @Override
    public final void refresh() {
        // Skipped until onCreate has bound backgroundContainer, and outside dynamic-loading mode.
        if (AppearanceManager.getInstance().dynamicLoading
                && backgroundContainer != null) {

            runOnUiThread(new AnimateBackgroundRunnable(this));
        }
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the static background depends on orientation, so the image is reloaded only in
        // non-dynamic mode. Unlike onCreate, this load keeps Picasso's fade and passes no
        // callback.
        if (!AppearanceManager.getInstance().dynamicLoading) {
            AppCompatImageView imgBgIv =
                    findViewById(R.id.fullscreen_bg_image);
            if (imgBgIv != null) {
                int bgResId =
                        newConfig.orientation ==
                                Configuration.ORIENTATION_LANDSCAPE ?
                                R.drawable.background_image_landscape :
                                R.drawable.background_image_portrait;

                RequestCreator bgToLoad =
                        Picasso.get()
                                .load(bgResId);

                bgToLoad.fit();
                bgToLoad.centerInside();
                bgToLoad.into(imgBgIv, null);
            }
        }
    }
}
