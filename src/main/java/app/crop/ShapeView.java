/*
 * Draws a filled, optionally stroked shape in place of the usual background: an ellipse, a path
 * parsed from SVG-style path data, or a rounded-rectangle fallback. It reuses the same geometry to
 * render shadow bitmaps. bind chooses the base path from "stype" and reads the complexPath flag.
 * applyClip rebuilds shapePath through buildShapePath on each draw, scaling the base path either
 * into shapeBounds or into the view size inset by half the border. isComplexPathMode decides
 * whether transforms run as scale animations with clamped state sizes or as clip-rect animations.
 * The setters change shapeBounds and border state, and the next draw reads them.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

import action.ActionResult;
import app.animation.AnimationTrack;
import com.dratazo.sdk.core.ui.manager.RenderManager;

public final class ShapeView extends ShadowLayout {
    /**
     * Geometry drawn by applyClip. buildShapePath resets and refills this same object on every
     * draw instead of allocating a new one.
     */
    public Path shapePath = null;
    /**
     * Unscaled source shape set in bind. When null, buildShapePath draws a rounded rectangle from
     * cornerRadius instead.
     */
    public Path basePath = null;
    /**
     * Comes from statesInfo.complexPath. When true, isComplexPathMode is false and transforms
     * animate by clipping.
     */
    public Boolean complexPath = Boolean.FALSE;
    /**
     * Optional target box. When left, top, width and height are all numbers, the base path is
     * scaled into this box instead of into the view size.
     */
    public Map shapeBounds = null;
    public int borderColor = Color.TRANSPARENT;
    /**
     * Stroke width. Zero skips the border pass in applyClip and removes the half-border inset in
     * buildShapePath.
     */
    public float borderWeight = 0;

    public ShapeView(Context context) {
        super(context);
        setClipChildren(false);
    }

    @Override
    public final ActionResult bind(RenderManager manager, String id, Map properties) {
        super.bind(manager, id, properties);
        // "stype" must be present, because equals is called on it directly.
        String type = (String) data.get("stype");
        if (type.equals("ellipse")) {
            basePath = new Path();
            // A circle of radius 50 centred at (50,50) fills a 100x100 box. buildShapePath
            // rescales it later, so only its proportions matter.
            basePath.addCircle(50f, 50f, 50f, Path.Direction.CCW);
            basePath.close();
        } else if (type.equals("path")) {
            try {
                // Path data that cannot be parsed leaves basePath null, which falls back to the
                // rounded rectangle.
                basePath = androidx.core.graphics.PathParser.createPathFromPathData((String) data.get("path"));
            } catch (Exception e) {
                basePath = null;
            }
        } else {
            basePath = null;
        }

        if (basePath != null) {
            RectF bounds = new RectF();
            basePath.computeBounds(bounds, true);
        }

        // complexPath keeps its previous value when statesInfo or its flag is absent.
        Map statesInfo = (Map) data.get("statesInfo");
        if (statesInfo != null) {
            Boolean complexPath = (Boolean) statesInfo.get("complexPath");
            if (complexPath != null) {
                this.complexPath = complexPath;
            }
        }
        return null;
    }

    @Override
    public final int transformWidthFor(Boolean withStates) {
        // With states in complex-path mode, the numeric statesInfo width is used, clamped to
        // 1..2048, so 0 becomes 1 and 5000 becomes 2048.
        if (withStates && isComplexPathMode()) {
            Map statesInfo = (Map) data.get("statesInfo");
            if (statesInfo != null) {
                int w = ((Number) statesInfo.get("width")).intValue();
                return Math.min(Math.max(w, 1), 2048);
            }
        }
        return super.transformWidthFor(withStates);
    }

    @Override
    public final int transformHeightFor(Boolean withStates) {
        // Uses the same 1..2048 clamp as transformWidthFor, applied to the statesInfo height.
        if (withStates && isComplexPathMode()) {
            Map statesInfo = (Map) data.get("statesInfo");
            if (statesInfo != null) {
                int h = ((Number) statesInfo.get("height")).intValue();
                return Math.min(Math.max(h, 1), 2048);
            }
        }
        return super.transformHeightFor(withStates);
    }

    /**
     * Left empty, so no rounded-rect clip is applied here; the shape outline comes from applyClip
     * instead.
     */
    @Override
    public final void clipToRoundedRect(Canvas canvas) {
    }

    /**
     * Left empty, because applyClip paints the fill and border itself.
     */
    @Override
    public final void drawBackground(Canvas canvas) {
    }

    @Override
    public final void applyClip(Canvas canvas) {
        // Rebuilt on every draw because the view size, shapeBounds and border weight may have
        // changed. The rebuild also discards the offset that renderShadowBitmap applied to this
        // path.
        shapePath = buildShapePath(shapePath, borderWeight);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // A gradient is used only when background is non-empty, has no "solid" key and has a linear
        // or radial entry. Null or empty background takes the solid branch.
        if ((background != null) && !background.isEmpty() && !background.containsKey("solid")) {
            if (background.containsKey("linear") || background.containsKey("radial")) {
                // The gradient spans the view plus the shadow margins. For example, a 100x40 view
                // with 10 of shadow width and height gives a 110x50 gradient.
                int totalWidth = getCurrentWidth() + shadowBounds.width();
                int totalHeight = getCurrentHeight() + shadowBounds.height();
                Shader shader = createGradientShader(background, totalWidth, totalHeight);
                // If no shader is produced, the paint keeps its defaults and fills with opaque
                // black.
                if (shader != null) {
                    paint.setShader(shader);
                }
            }
        } else {
            paint.setColor(ShadowLayout.solidColorOf(background));
            paint.setStrokeWidth(borderWeight);
            paint.setStyle(Paint.Style.FILL);
        }
        canvas.drawPath(shapePath, paint);

        // The border is stroked over the fill on the same path. In the size-based branches of
        // buildShapePath, the half-weight inset keeps the stroke within the view.
        if (borderWeight != 0) {
            Paint borderPaint = new Paint();
            borderPaint.setColor(borderColor);
            borderPaint.setAntiAlias(true);
            borderPaint.setStrokeWidth(borderWeight);
            borderPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(shapePath, borderPaint);
        }
        super.applyClip(canvas);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // With user interaction off, the event is reported as unhandled and is not passed to
        // children.
        if (!getUserInteraction()) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final Boolean isShadowEnabled() {
        // Always reports shadows as disabled to the base layout, whatever the shadows list holds.
        return Boolean.FALSE;
    }

    /**
     * Returns the shape geometry for the current size. A non-null path is reset and refilled, so
     * the caller gets the same object back.
     */
    public final Path buildShapePath(Path path, float lineWidth) {
        if (shapeBounds != null && (shapeBounds.get("left") instanceof Number) && (shapeBounds.get("top") instanceof Number) && (shapeBounds.get("width") instanceof Number) && (shapeBounds.get("height") instanceof Number)) {
            // Without a "shape" key, the base path is moved to the origin before scaling. With it,
            // the scaled path is moved to the shapeBounds left and top instead.
            Boolean centered = !data.containsKey("shape");
            if (path == null) {
                path = new Path();
            } else {
                path.reset();
            }
            path.set(basePath);
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            if (centered) {
                path.offset(-bounds.left, -bounds.top);
            }
            Matrix matrix = new Matrix();
            // The factor divides by the view's own scale, so the shape ends up shapeBounds-sized
            // after the view transform. For example, width 200, scaleX 2 and a 100-wide base give
            // a factor of 1.
            matrix.setScale(((Number) shapeBounds.get("width")).floatValue() / getScaleX() / bounds.width(), ((Number) shapeBounds.get("height")).floatValue() / getScaleY() / bounds.height());
            path.transform(matrix);
            if (!centered) {
                path.offset(((Number) shapeBounds.get("left")).floatValue(), ((Number) shapeBounds.get("top")).floatValue());
            }
        } else if (basePath != null) {
            RectF bounds = new RectF();
            float width = getCurrentWidth();
            float height = getCurrentHeight();
            if (path == null) {
                path = new Path();
            } else {
                path.reset();
            }
            path.set(this.basePath);
            path.computeBounds(bounds, true);
            Matrix matrix = new Matrix();
            // Fits the base path into the view minus the border, then shifts it by half the
            // border. For example, a 100x60 view, border 4 and a 100-wide base give an x factor of
            // 0.96 and a 2 shift, so the path spans 2..98.
            matrix.setScale((width - lineWidth) / bounds.width(), (height - lineWidth) / bounds.height());
            matrix.postTranslate(lineWidth / 2, lineWidth / 2);
            path.transform(matrix);
        } else {
            // A rounded rectangle inset by half the border. cornerRadius must hold at least four
            // entries, passed to roundRectPath in index order.
            float borderInset = lineWidth / 2;
            RectF bounds = new RectF(borderInset, borderInset, getCurrentWidth() - borderInset, getCurrentHeight() - borderInset);
            path = ShadowLayout.roundRectPath(path, bounds, cornerRadius.get(0).floatValue(), cornerRadius.get(1).floatValue(), cornerRadius.get(2).floatValue(), cornerRadius.get(3).floatValue());
        }
        return path;
    }

    // True when the shape is a simple path and has no shadow bounds.
    public final Boolean isComplexPathMode() {
        return !complexPath && shadowBounds.isEmpty();
    }

    @Override
    public float getTransformRatioX() {
        // transformWidthFor(false) bypasses the statesInfo override, so this compares the base
        // width with the current transform width.
        return (float) transformWidthFor(Boolean.FALSE) / (float) getTransformWidth();
    }

    @Override
    public float getTransformRatioY() {
        return (float) transformHeightFor(Boolean.FALSE) / (float) getTransformHeight();
    }

    @Override
    public final AnimationTrack createTransformAnimation(Map params) {
        // In complex-path mode, the transform is animated by scaling; otherwise it is animated by
        // clipping.
        if (isComplexPathMode()) {
            // A view that is not laid out and has zero width and height gets the transform applied
            // immediately, and no track is returned.
            if (isLaidOut() || getWidth() + getHeight() != 0) {
                return super.createScaleAnimation(params);
            } else {
                setTransform(params);
                return null;
            }
        } else {
            return super.createClipRectAnimation(params);
        }
    }

    public void setBorder(Map color) {
        // A missing "solid" map clears the border, so applyClip skips the stroke. When
        // present, "weight" must be numeric.
        Map solid = (Map) (color.get("solid"));
        if (solid != null) {
            borderWeight = ((Number) solid.get("weight")).floatValue();
            borderColor = ShadowLayout.solidColorOf(color);
        } else {
            borderWeight = 0;
            borderColor = Color.TRANSPARENT;
        }
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setBorderWeight(float weight) {
        borderWeight = weight;
    }

    @Override
    public void setClipHeight(float height) {
        // The clip grows by the shadow margin, so height 40 with a shadow height of 10 clips at
        // 50.
        super.setClipHeight(height + shadowBounds.height());
    }

    @Override
    public void setClipWidth(float width) {
        // Widens the clip by the shadow width, in the same way as setClipHeight.
        super.setClipWidth(width + shadowBounds.width());
    }

    // An empty map is treated as no bounds.
    public void setShapeBounds(Map shapeBounds) {
        this.shapeBounds = shapeBounds;
        if (this.shapeBounds != null && this.shapeBounds.size() == 0) {
            this.shapeBounds = null;
        }
    }

    public void setShapeBoundsHeight(float height) {
        // shapeBounds must be non-null. These setters write into the stored map, which is the
        // caller's map, and the next buildShapePath call reads it.
        shapeBounds.put("height", height);
    }

    public void setShapeBoundsLeft(float left) {
        shapeBounds.put("left", left);
    }

    public void setShapeBoundsTop(float top) {
        shapeBounds.put("top", top);
    }

    public void setShapeBoundsWidth(float width) {
        shapeBounds.put("width", width);
    }

    @Override
    public void setTransform(Map params) {
        super.setTransform(params);
        if (enableHardwareLayer()) {
            setDefaultLayerType(View.LAYER_TYPE_HARDWARE);
        }
    }

    @Override
    public final Bitmap renderShadowBitmap(Map<String, Object> shadow, int scaledWidth, int scaledHeight) {
        // x, y and blur must be numeric, and they are truncated to ints.
        int x = ((Number) shadow.get("x")).intValue();
        int y = ((Number) shadow.get("y")).intValue();
        int blur = ((Number) shadow.get("blur")).intValue();

        // The bitmap is the scaled size plus the shadow margins, and ARGB_8888 keeps alpha for
        // blurred edges.
        Bitmap bitmap = Bitmap.createBitmap(scaledWidth + shadowBounds.width(), scaledHeight + shadowBounds.height(), Bitmap.Config.ARGB_8888);
        offscreenCanvas.setBitmap(bitmap);
        shadowPaint.setColor(ShadowLayout.shadowColor(shadow, false));
        // Blur of zero or less clears any mask filter left on the shared shadowPaint by a previous
        // shadow.
        if (blur > 0) {
            shadowPaint.setMaskFilter(new BlurMaskFilter(blur * 1.f, BlurMaskFilter.Blur.NORMAL));
        } else {
            shadowPaint.setMaskFilter(null);
        }
        // Shifts the shape by the shadow offset minus the margin origin. For example, x 4 with
        // shadowBounds.left -10 draws at 14.
        float sx = (float) x - shadowBounds.left;
        float sy = (float) y - shadowBounds.top;

        // buildShapePath returns the shapePath object itself when it is set, so the offset below
        // also moves the stored path. applyClip rebuilds it before each draw.
        Path path = buildShapePath(shapePath, borderWeight);

        path.offset(sx, sy);
        offscreenCanvas.drawPath(path, shadowPaint);
        return bitmap;
    }
}
