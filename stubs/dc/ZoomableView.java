// Stand-in for the ZoomLayout library's zoomable layout (not served): a FrameLayout that scales
// and pans its one content child (pivot at the top left), by zoomTo or by drag and pinch.
// Pan is in content units, so the child moves by pan * zoom. Only the members this app calls.
package dc;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

public class ZoomableView extends FrameLayout {
    public final ZoomEngine engine = new ZoomEngine();
    public float zoom = 1f;
    public float panX = 0f;
    public float panY = 0f;
    public float minZoom = 1f;
    public float maxZoom = 3f;
    public boolean scrollEnabled = true;
    public boolean flingEnabled = true;
    public boolean zoomEnabled = true;
    public boolean clickableChildren = false;
    public boolean dragging = false;
    public boolean laidOut = false;
    public final GestureDetector dragDetector;
    public final ScaleGestureDetector pinchDetector;

    public ZoomableView(Context context) {
        super(context);
        dragDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!scrollEnabled) return false;
                dragging = true;
                moveTo(zoom, panX - dx / zoom, panY - dy / zoom, false);
                return true;
            }
        });
        pinchDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!zoomEnabled) return false;
                dragging = true;
                float newZoom = clamp(zoom * detector.getScaleFactor(), minZoom, maxZoom);
                // The content point under the focus stays under it.
                float fx = detector.getFocusX(), fy = detector.getFocusY();
                moveTo(newZoom, panX + fx / newZoom - fx / zoom, panY + fy / newZoom - fy / zoom, false);
                return true;
            }
        });
    }

    public ZoomEngine getEngine() {
        return engine;
    }

    public void setHasClickableChildren(boolean value) {
        clickableChildren = value;
    }

    public void setOverScrollHorizontal(boolean value) {
    }

    public void setOverScrollVertical(boolean value) {
    }

    public void setOverPinchable(boolean value) {
    }

    public void setScrollEnabled(boolean value) {
        scrollEnabled = value;
    }

    public void setFlingEnabled(boolean value) {
        flingEnabled = value;
    }

    public void setZoomEnabled(boolean value) {
        zoomEnabled = value;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMinZoom(float value) {
        minZoom = value;
    }

    public void setMaxZoom(float value) {
        maxZoom = value;
    }

    public float getRealZoom() {
        return zoom;
    }

    public float getPanX() {
        return panX;
    }

    public float getPanY() {
        return panY;
    }

    /** Zooms to the given level (kept within min and max) with the given pan. */
    public void zoomTo(float newZoom, float x, float y) {
        moveTo(clamp(newZoom, minZoom, maxZoom), x, y, true);
    }

    void moveTo(float newZoom, float x, float y, boolean end) {
        zoom = newZoom;
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        if (content != null) {
            // The content stays over the viewport: pan runs from -(content * zoom - view) / zoom to 0.
            x = clamp(x, Math.min(0f, (getWidth() - content.getWidth() * zoom) / zoom), 0f);
            y = clamp(y, Math.min(0f, (getHeight() - content.getHeight() * zoom) / zoom), 0f);
            content.setPivotX(0f);
            content.setPivotY(0f);
            content.setScaleX(zoom);
            content.setScaleY(zoom);
            content.setTranslationX(x * zoom);
            content.setTranslationY(y * zoom);
        }
        panX = x;
        panY = y;
        engine.dispatch(zoom, panX, panY, end);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The first layout gives the engine its first matrix, as the listeners expect.
        if (!laidOut && getChildCount() > 0 && getWidth() > 0) {
            laidOut = true;
            moveTo(zoom, panX, panY, true);
        }
    }

    static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) dragging = false;
        pinchDetector.onTouchEvent(ev);
        dragDetector.onTouchEvent(ev);
        // Clickable children keep taps; a drag or pinch is taken over.
        return !clickableChildren || dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        pinchDetector.onTouchEvent(ev);
        dragDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            dragging = false;
            engine.dispatch(zoom, panX, panY, true);
        }
        return true;
    }
}
