// Stand-in for the ZoomLayout library's engine (not served): the zoom and pan state of a
// ZoomableView, turned into a matrix for its listeners. Only the members this app calls.
package dc;

import android.graphics.Matrix;

import java.util.ArrayList;

public final class ZoomEngine {
    /** Told after every zoom or pan change; onZoomEnd when a gesture or zoomTo has finished. */
    public interface ZoomEngineListener {
        void onMatrixChanged(ZoomEngine engine, Matrix matrix);

        void onZoomEnd(ZoomEngine engine);
    }

    public int transformation = 0;
    public int transformationGravity = 0;
    public final ArrayList<ZoomEngineListener> listeners = new ArrayList<>();

    public void addListener(ZoomEngineListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    void dispatch(float zoom, float panX, float panY, boolean end) {
        Matrix matrix = new Matrix();
        matrix.setScale(zoom, zoom);
        matrix.postTranslate(panX * zoom, panY * zoom);
        for (ZoomEngineListener listener : new ArrayList<>(listeners)) {
            listener.onMatrixChanged(this, matrix);
            if (end) listener.onZoomEnd(this);
        }
    }
}
