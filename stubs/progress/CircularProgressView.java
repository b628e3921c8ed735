// Stand-in for the Circle-Progress-View library's view (not served from Maven Central): draws a
// rim and an arc for a value from 0 to 100, or a turning arc while spinning.
package progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressView extends View {

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float value;
    private float spinningBarLength = 42;
    private float spinSpeed = 2.8f;
    private float spinAngle;
    private boolean spinning;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (Paint paint : new Paint[]{rimPaint, barPaint, spinPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
        }
        rimPaint.setColor(Color.parseColor("#AA93C8F0"));
        barPaint.setColor(Color.parseColor("#FF4A90D9"));
        spinPaint.setColor(Color.parseColor("#FF4A90D9"));
    }

    public int getRimColor() {
        return rimPaint.getColor();
    }

    public void setRimColor(int color) {
        rimPaint.setColor(color);
        invalidate();
    }

    /**
     * Only the first colour is used; the library's view sweeps a gradient through the colours when
     * given more than one.
     */
    public void setBarColor(int... colors) {
        if (colors.length > 0) {
            barPaint.setColor(colors[0]);
        }
        invalidate();
    }

    public void setSpinBarColor(int color) {
        spinPaint.setColor(color);
        invalidate();
    }

    public void setBarWidth(int width) {
        barPaint.setStrokeWidth(width);
        spinPaint.setStrokeWidth(width);
        rimPaint.setStrokeWidth(width);
    }

    public void setSpinningBarLength(float degrees) {
        spinningBarLength = degrees;
    }

    public void setSpinSpeed(float speed) {
        spinSpeed = speed;
    }

    public void setValue(float value) {
        // The range is fixed at 0 to 100 here, whereas the library's view lets its maximum value
        // be set.
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    public float getCurrentValue() {
        return value;
    }

    public void startSpinning() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    public boolean isSpinning() {
        return spinning;
    }

    // No text, contours or seeking are drawn here; these only accept the settings.
    public void setAutoTextSize(boolean auto) {
    }

    public void setTextSize(int size) {
    }

    public void setInnerContourSize(float size) {
    }

    public void setOuterContourSize(float size) {
    }

    public void setSeekModeEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = barPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        if (spinning) {
            canvas.drawArc(bounds, spinAngle, spinningBarLength, false, spinPaint);
            spinAngle = (spinAngle + spinSpeed) % 360;
            postInvalidateOnAnimation();
        } else {
            canvas.drawArc(bounds, -90, value * 3.6f, false, barPaint);
        }
    }
}
