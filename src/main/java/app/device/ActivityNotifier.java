/*
 * Places a tappable text bar at the top of an activity's content view, or of a given parent,
 * coloured by notice type, and removes it after a delay or on tap. Each bar is recorded in a
 * per-activity list so that clear can take down all of an activity's bars at once; unregister does
 * the same.
 */
package app.device;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dratazo.sdk.external.PSCHelper;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Shows short notices as a coloured bar on top of a screen's view, per activity.
 */
public final class ActivityNotifier {

    /**
     * Weak keys let an activity's entry go once the activity is collected; every access holds the
     * map's own lock.
     */
    public static final WeakHashMap<Activity, ArrayList<View>> notices = new WeakHashMap<>();

    /**
     * A duration of zero or less keeps the notice until it is tapped. A tap removes it, then runs
     * the click listener if one is given.
     */
    public static void show(Activity activity, PSCHelper.PSCNotificationType type, String message, int duration,
                            ViewGroup parent, final View.OnClickListener click) {
        if (activity == null) {
            return;
        }
        if (parent == null) {
            // Falls back to the activity's content view; with neither parent, nothing is shown.
            parent = activity.findViewById(android.R.id.content);
        }
        if (parent == null) {
            return;
        }
        final TextView notice = new TextView(activity);
        notice.setText(message);
        notice.setTextColor(Color.WHITE);
        notice.setBackgroundColor(colorOf(type));
        // 12 dp in pixels, e.g. 36 px at density 3.
        int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        notice.setPadding(padding, padding, padding, padding);
        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal comes first, so the listener runs with the bar already gone.
                remove(notice);
                if (click != null) {
                    click.onClick(v);
                }
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        parent.addView(notice, params);
        synchronized (notices) {
            ArrayList<View> views = notices.get(activity);
            if (views == null) {
                views = new ArrayList<>();
                notices.put(activity, views);
            }
            views.add(notice);
        }
        // Duration is in milliseconds; zero or less posts no timer.
        if (duration > 0) {
            notice.postDelayed(new Runnable() {
                @Override
                public void run() {
                    remove(notice);
                }
            }, duration);
        }
    }

    public static void clear(Activity activity) {
        ArrayList<View> views;
        // The list is taken and the key dropped under the lock, and the views are detached outside
        // it.
        synchronized (notices) {
            views = notices.get(activity);
            notices.remove(activity);
        }
        if (views != null) {
            for (View view : views) {
                remove(view);
            }
        }
    }

    public static void unregister(Activity activity) {
        clear(activity);
    }

    public static int colorOf(PSCHelper.PSCNotificationType type) {
        switch (type) {
            case Warning:
                return Color.parseColor("#E08A00");
            case Success:
                return Color.parseColor("#2E7D32");
            case Error:
                return Color.parseColor("#C62828");
            // Any type without its own case gets this colour.
            default:
                return Color.parseColor("#1565C0");
        }
    }

    public static void remove(View notice) {
        // Detaches only while the bar still has a parent, so removing twice does nothing more; the
        // bar stays in its activity's list until clear.
        if (notice.getParent() instanceof ViewGroup) {
            ((ViewGroup) notice.getParent()).removeView(notice);
        }
    }
}
