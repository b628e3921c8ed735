/*
 * Restarts idle animations whenever the user interacts with the activity. On the first interaction
 * that finds one, it looks up the "idleListener" unit of the current publication session and
 * caches it. After that, no more than once every 300 ms, it restarts from zero every timeline
 * animation view the listener tracks.
 */
package app.ui;

import android.os.SystemClock;

import app.activity.BaseActivity;

import app.crop.ObjectState;
import app.crop.TimelineAnimationView;
import app.publication.PublicationCache;
import app.publication.PublicationSession;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import element.Element;

public class IdleAnimationActivity extends BaseActivity {
    public ObjectState idleListener = null;

    @Override
    public final void onUserInteraction() {
        super.onUserInteraction();
        // The lookup is retried on each interaction until a session with a manager supplies the
        // unit; once found, the unit is kept and not looked up again.
        if (this.idleListener == null) {
            PublicationSession session = PublicationCache.getInstance().getCurrentSession();
            if (session != null && session.manager != null)
                this.idleListener = (ObjectState) session.manager.getUnit("idleListener");

        }
        ObjectState listener = this.idleListener;
        if (listener != null) {
            long now = SystemClock.uptimeMillis();
            long last = listener.timestamp;
            // Reset the idle timers at most once every 300 ms
            if (last == -1L || now - last > 300L) {
                listener.timestamp = SystemClock.uptimeMillis();
                if (!listener.objects.isEmpty()) {
                    for (String unitId : listener.objects.keySet()) {
                        // Only units that resolve to a TimelineAnimationView are restarted; other
                        // tracked units are skipped.
                        Element element = ((UnitManager) listener.manager).getUnit(unitId);
                        if (element instanceof TimelineAnimationView) {
                            TimelineAnimationView view = (TimelineAnimationView) element;
                            // The view's timing fields are cleared before its animator is cancelled
                            // and played again, so each counted interaction starts the idle countdown
                            // over.
                            view.pausedTime = -1L;
                            view.iteration = 0L;
                            view.animator.cancel();
                            view.play();
                        }
                    }
                }
            }
        }
    }
}
