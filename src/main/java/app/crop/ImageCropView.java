/*
 * A ShadowLayout that shows an image in a child ImageView, which is sized, offset and scaled to a
 * crop rectangle and clipped to a crop shape (an ellipse or path data) or to rounded corners, with
 * an optional stroked border. The image view is created on the main thread by updateProperties or
 * loadImage. setCrop lays it out and rebuilds cropPath, and ImageLoadTask loads into it once
 * onShow has set readyToDraw. One path from buildClipPath serves clipping, the border stroke and
 * the shadow bitmap. unload clears the image on the main thread; release clears it and also
 * removes the view.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.animation.AnimationTrack;
import app.device.ImageClearTask;
import app.device.MainThreadExecutor;
import com.dratazo.sdk.core.ui.manager.RenderManager;
import element.Element;
import androidx.core.graphics.PathParser;
import action.ActionResult;

import java.util.ArrayList;
import java.util.Map;

public final class ImageCropView extends ShadowLayout {
    /**
     * Created lazily by createImageView and set back to null by ImageViewRemover; setCrop, release
     * and the shadow scaling in createTransformAnimation do their work only while it is non-null.
     */
    public ImageView imageView = null;
    public boolean loadFailed = false;

    /**
     * When true, the next updateProperties run forces a reload once the image view exists, and
     * clears the flag.
     */
    public boolean pendingRedraw = false;

    /**
     * Crop shape in its own coordinates; buildClipPath stretches it from cropBounds to the view
     * plus shadow size. Null means the clip is a rounded rectangle instead.
     */
    public Path cropPath = null;
    /**
     * Bounds of cropPath, recomputed whenever a new non-null cropPath is built.
     */
    public RectF cropBounds = null;
    public Map source = null;
    public int borderColor = 0;
    public float borderWeight = 0;
    /**
     * Crop map read for width, height, left, top, type and content; null or empty means the image
     * covers the transform size.
     */
    public Map crop = null;

    /**
     * Set in bind when the world view is a ChildrenView; ImageLoadCallback uses it to raise a
     * memory warning.
     */
    public ChildrenView worldView = null;

    public ImageCropView(Context context) {
        super(context);
        this.animationSuspended = true;
    }

    @Override
    public final ActionResult bind(RenderManager manager, String id, Map properties) {
        super.bind(manager, id, properties);
        Element e = getWorldView();
        if(e!=null && e instanceof ChildrenView) {
            worldView = (ChildrenView) e;
        }
        return null;
    }

    /**
     * Does nothing once an image view exists. Otherwise it creates one that fills the parent,
     * picks its scale type from the "resource" entry in the "binded" list, adds it, and reapplies
     * the stored crop so its size and offset match. It creates and adds a view, so it must run on
     * the main thread; both callers post it there.
     */
    public static void createImageView(ImageCropView view) {
        if(view.imageView == null) {
            view.imageView = new ImageView(view.getContext());
            view.imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // FIT_XY by default; a resource binding with a params map turns contentMode 1 into
            // FIT_CENTER and 2 into CENTER_CROP and leaves other values alone, while a binding
            // without params gives CENTER_CROP. With several resource bindings, the last one that
            // sets a value wins.
            ImageView.ScaleType scale = ImageView.ScaleType.FIT_XY;
            if(view.data.containsKey("binded")) {
                @SuppressWarnings("unchecked")
                ArrayList<Object> array = (ArrayList<Object>) view.data.get("binded");
                for (Object obj : array) {
                    if(obj instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>) obj;
                        if(map.get("property").equals("resource")) {
                            if(map.get("params") instanceof Map) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> p = (Map<String, Object>) map.get("params");
                                Number cm = (Number) p.get("contentMode");
                                if(cm.intValue() == 1) {
                                    scale = ImageView.ScaleType.FIT_CENTER;
                                } else if (cm.intValue() == 2){
                                    scale = ImageView.ScaleType.CENTER_CROP;
                                }
                            } else {
                                scale = ImageView.ScaleType.CENTER_CROP;
                            }
                        }
                    }
                }
            }

            view.imageView.setScaleType(scale);
            // Pivot at the top-left so the scale set in setCrop grows the image out from its x,y
            // offset rather than around its centre.
            view.imageView.setPivotX(0);
            view.imageView.setPivotY(0);

            view.addView(view.imageView);
            view.setCrop(view.crop);
        }
    }

    /**
     * Height from statesInfo, or 0 when there is no statesInfo; transformHeightFor and setCrop
     * treat 0 as unknown.
     */
    private int getStateHeight() {
        @SuppressWarnings("unchecked")
        Map<String, Object> statesInfo = (Map<String, Object>) data.get("statesInfo");
        if(statesInfo != null) {
            return ((Number) statesInfo.get("height")).intValue();
        }
        return 0;
    }

    private int getStateWidth() {
        @SuppressWarnings("unchecked")
        Map<String, Object> statesInfo = (Map<String, Object>) data.get("statesInfo");
        if(statesInfo != null) {
            return ((Number) statesInfo.get("width")).intValue();
        }
        return 0;
    }

    @Override
    public final void onShow() {
        // readyToDraw is set before loading so that later setSource and onReady calls may load;
        // pendingRender decides whether an existing image view reloads.
        this.readyToDraw = true;
        loadImage(pendingRender);
    }

    @Override
    public final void unload() {
        if(this.imageView!=null) {
            MainThreadExecutor.runOnMainThread(new ImageClearTask(imageView));
        }
        super.unload();
    }

    @Override
    public final void updateProperties(Map properties) {
        super.updateProperties(properties);

        // Posted to the main thread because it may create and add a view; pendingRedraw is read
        // and cleared there as well.
        MainThreadExecutor.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                createImageView(ImageCropView.this);
                if (pendingRedraw) {
                    pendingRedraw = false;
                    loadImage(true);
                }
            }
        });
    }

    @Override
    public final int transformHeightFor(Boolean isStateDependent) {
        // Without multi-crop or shadow, a state-dependent height comes from statesInfo when it is
        // positive; otherwise the base class decides.
        if(isUncropped() && isStateDependent) {
            int height = getStateHeight();
            if (height > 0) {
                return height;
            }
        }
        return super.transformHeightFor(isStateDependent);
    }

    @Override
    public final int transformWidthFor(Boolean isStateDependent) {
        if(isUncropped() && isStateDependent) {
            int height = getStateWidth();
            if (height > 0) {
                return height;
            }
        }
        return super.transformWidthFor(isStateDependent);
    }

    @Override
    public final void applyClip(Canvas canvas) {
        // A crop shape or rounded corners replace the default clip with the same path that the
        // border and the shadow use.
        if (cropPath == null && !hasRoundedCorners) {
            super.applyClip(canvas);
        } else {
            Path clip = buildClipPath(null, 0);
            canvas.clipPath(clip);
        }
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The border is stroked along the clip path; for a rounded rectangle that path is inset by
        // half the weight so the stroke stays inside the bounds, and a crop shape path is not
        // inset. A new Paint is built on every draw.
        if(borderWeight != 0) {
            Path clip = buildClipPath(null, borderWeight);
            Paint pp = new Paint();
            pp.setColor(borderColor);
            pp.setAntiAlias(true);
            pp.setStrokeWidth(borderWeight);
            pp.setStyle(Paint.Style.STROKE);
            canvas.drawPath(clip, pp);
        }
    }

    /**
     * Crop width over state width: crop width 200 with a statesInfo width of 100 gives 2.0; with
     * no statesInfo both sides read the crop, so the ratio is 1.
     */
    private float getCropTransformRatioX() {
        return (float)getCropWidth(false) / (float)getCropWidth(true);
    }

    private float getCropTransformRatioY() {
        return (float)getCropHeight(false) / (float)getCropHeight(true);
    }

    @Override
    public float getTransformRatioX() {
        // transformWidthFor(false) always falls through to the base class here, so the ratio is
        // that width over getTransformWidth.
        if(isUncropped()) {
            return (float)transformWidthFor(false) / (float) getTransformWidth();
        } else {
            return super.getTransformRatioX();
        }
    }

    @Override
    public float getTransformRatioY() {
        if(isUncropped()) {
            return ((float)transformHeightFor(false) / (float) getTransformHeight());
        } else {
            return super.getTransformRatioY();
        }
    }

    /**
     * With isStateDependent true and statesInfo present, returns the state height; otherwise
     * returns the crop map's height, so crop must be non-null on that path.
     */
    public final int getCropHeight(Boolean isStateDependent) {
        if(isStateDependent) {
            @SuppressWarnings("unchecked")
            Map<String, Object> statesInfo = (Map<String, Object>) data.get("statesInfo");
            if (statesInfo != null) {
                return ((Number) statesInfo.get("height")).intValue();
            }
        }
        return ((Number)crop.get("height")).intValue();
    }

    public final int getCropWidth(Boolean isStateDependent) {
        if (isStateDependent) {
            @SuppressWarnings("unchecked")
            Map<String, Object> statesInfo = (Map<String, Object>) data.get("statesInfo");
            if (statesInfo != null) {
                return ((Number) statesInfo.get("width")).intValue();
            }
        }
        return ((Number)crop.get("width")).intValue();
    }

    /**
     * Returns a fresh path on each call. A crop shape is scaled on x by (width + shadow width) /
     * cropBounds width, and likewise on y, so a 100 by 100 ellipse in a 200 by 100 view with no
     * shadow becomes a 200 by 100 ellipse. Without a shape, it builds a rounded rectangle of the
     * same size, inset by weight / 2 on each side and using the four corner radii.
     */
    public final Path buildClipPath(Path in, float weight) {
        float dl = weight / 2;
        Path out = new Path();

        if(cropPath != null) {
            Matrix m = new Matrix();
            int w = getCurrentWidth();
            w = w + shadowBounds.width();
            // An int divided by a float gives a float, so fractional scales such as 1.5 are kept.
            float dlX = w / cropBounds.width();
            int h = getCurrentHeight();
            h = h + shadowBounds.height();
            float dlY = h / cropBounds.height();
            m.setScale(dlX, dlY);
            cropPath.transform(m, out);
        } else {
            out = ShadowLayout.roundRectPath(out, new RectF(dl, dl, getCurrentWidth() + shadowBounds.width() - dl, getCurrentHeight() + shadowBounds.height() - dl),
                    cornerRadius.get(0).floatValue(), cornerRadius.get(1).floatValue(), cornerRadius.get(2).floatValue(), cornerRadius.get(3).floatValue());
        }
        return out;
    }

    @Override
    public final AnimationTrack createTransformAnimation(Map transform) {
        // Without multi-crop or shadow, a view that is not laid out and has zero size takes the
        // transform at once and returns no track; otherwise the change is animated by scaling.
        if(isUncropped()) {
            if(!isLaidOut() && (getWidth() + getHeight() == 0)) {
                setTransform(transform);
                return null;
            } else {
                return createScaleAnimation(transform);
            }
        } else {
            AnimationTrack track = super.createTransformAnimation(transform);
            // With a shadow and no multi-crop, the image view is scaled along with the track: the
            // final scale is the target width or height over the image view's current size, so
            // width 300 over an image view 150 wide gives 2, and the scale is 1 when the transform
            // omits that size. The view is invalidated when the track ends.
            if (!isMultiCrop() && this.shadowBounds != null && !this.shadowBounds.isEmpty() && track != null) {
                if (this.imageView != null) {
                    float initialX, initialY, initialScaleX, initialScaleY, finalScaleX, finalScaleY;
                    initialX = this.imageView.getX();
                    initialY = this.imageView.getY();
                    initialScaleX = this.imageView.getScaleX();
                    if (transform.get("width") != null) {
                        finalScaleX = ((Number) transform.get("width")).floatValue() / (float) this.imageView.getWidth();
                    } else {
                        finalScaleX = 1;
                    }
                    initialScaleY = this.imageView.getScaleY();
                    if (transform.get("height") != null) {
                        finalScaleY = ((Number) transform.get("height")).floatValue() / (float) this.imageView.getHeight();
                    } else {
                        finalScaleY = 1;
                    }
                    track.endActions.add(new ViewInvalidator(this));
                    track.updaters.add(new ViewTransformAnimator(this, initialX, initialY, finalScaleX, initialScaleX, finalScaleY, initialScaleY));
                }
            }
            return track;
        }
    }

    public final boolean isMultiCrop() {
        // When statesInfo is present, its multiCrop value is unboxed, so it must be a non-null
        // Boolean.
        return data.get("statesInfo") != null && (Boolean)((Map)data.get("statesInfo")).get("multiCrop");
    }

    @Override
    public final Bitmap renderShadowBitmap(Map<String, Object> shadow, int marginLeft, int marginTop) {
        // Draws the clip path in the shadow colour into a new bitmap the size of the shadow bounds
        // plus the margins. A positive blur sets a blur mask; zero blur removes any mask left on
        // the shared shadowPaint.
        int offX = ((Number)shadow.get("x")).intValue();
        int offY = ((Number)shadow.get("y")).intValue();
        int width = ((Number)shadow.get("blur")).intValue();
        int color = ShadowLayout.shadowColor(shadow, false);
        Bitmap bmp = Bitmap.createBitmap(marginLeft + shadowBounds.width(), marginTop + shadowBounds.height(), Bitmap.Config.ARGB_8888);
        offscreenCanvas.setBitmap(bmp);
        shadowPaint.setColor(color);
        if(width > 0) {
            BlurMaskFilter filter = new BlurMaskFilter(width * 1f, BlurMaskFilter.Blur.NORMAL);
            shadowPaint.setMaskFilter(filter);
        } else {
            shadowPaint.setMaskFilter(null);
        }
        // The path is shifted by the shadow offset relative to the shadow bounds' origin: offset x
        // 4 with shadowBounds.left at -10 moves it 14 pixels right.
        float diffX = offX - shadowBounds.left;
        float diffY = offY - shadowBounds.top;
        Path p = buildClipPath(null, 0);
        p.offset(diffX, diffY);
        offscreenCanvas.drawPath(p, shadowPaint);
        return bmp;
    }

    @Override
    public final void release() {
        // Cleared so a later onShow does not force a reload.
        pendingRender = false;
        // Clearing the image is posted ahead of removing the view.
        if(imageView != null) {
            MainThreadExecutor.runOnMainThread(new ImageClearTask(imageView));
        }
        if(imageView != null) {
            MainThreadExecutor.runOnMainThread(new ImageViewRemover(this));
        }
    }

    @Override
    public final void onReady() {
        // Loads only after onShow has run. With force false, a load happens only if the
        // image view has to be created.
        if(this.readyToDraw) {
            loadImage(false);
        }
    }

    @Override
    public final Boolean isShadowEnabled() {
        return !isMultiCrop();
    }

    public final Boolean isUncropped() {
        // True when there is neither multi-crop nor a non-empty shadow bound; the crop map itself
        // is not consulted.
        return !isMultiCrop() && (shadowBounds == null || shadowBounds.isEmpty());
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // When user interaction is off, events are not passed to children and the view reports
        // them as unhandled.
        return getUserInteraction() && super.dispatchTouchEvent(event);
    }

    // PROPERTIES

    public Map getSource() {
        return source;
    }

    public void setBorder(Map border) {
        // Only a solid border is read; without a solid entry, colour and weight reset to 0, and a
        // weight of 0 turns off the stroke in dispatchDraw. The colour is taken from the whole
        // border map.
        Map solid = (Map)border.get("solid");
        if(solid != null) {
            borderWeight = ((Number) solid.get("weight")).floatValue();
            borderColor = ShadowLayout.solidColorOf(border);
        } else {
            borderColor = 0;
            borderWeight = 0;
        }
    }

    public void setBorderColor(int _borderColor) {
        borderColor = _borderColor;
    }

    public void setBorderWeight(float w) {
        borderWeight = w;
    }

    /**
     * Always stores the crop. Once the image view exists, it also sizes, offsets and scales that
     * view and rebuilds cropPath; before that, createImageView replays it.
     */
    public void setCrop(Map c) {
        crop = c;
        if(this.imageView != null) {
            int croppingWidth = 0, croppingHeight = 0, offX = 0, offY = 0;
            float transformScaleX = 1.0f, transformScaleY = 1.0f;

            // With no crop the image is placed at 0,0, sized to the transform size, or to the
            // state size when a shadow is present.
            if(c == null || c.size() == 0) {
                int currentWidth = getTransformWidth();
                int currentHeight = getTransformHeight();
                if (this.shadowBounds != null && !this.shadowBounds.isEmpty()) {
                    int initialWidth = getStateWidth();
                    int initialHeight = getStateHeight();
                    // A state size of 0 means no statesInfo, so the transform size is used unscaled.
                    if (initialWidth <= 0) initialWidth = currentWidth;
                    if (initialHeight <= 0) initialHeight = currentHeight;
                    // With a current width of 300 and a state width of 150, the image is laid out
                    // at 150 and scaled by 2.
                    if (initialWidth > 0) transformScaleX = (float)currentWidth / (float)initialWidth;
                    if (initialHeight > 0) transformScaleY = (float)currentHeight / (float)initialHeight;
                    croppingWidth = initialWidth;
                    croppingHeight = initialHeight;
                } else {
                    croppingWidth = currentWidth;
                    croppingHeight = currentHeight;
                }
            } else {

                // singleCrop uses the crop size unscaled; otherwise the image is laid out at the
                // state size and scaled by crop over state, so a crop 200 wide with a state of 100
                // is laid out at 100 and scaled by 2.
                boolean isSingleCrop = false;
                if (data.get("statesInfo") != null && (Boolean)((Map) data.get("statesInfo")).get("singleCrop")) {
                    isSingleCrop = true;
                }
                if(isSingleCrop) {
                    croppingWidth = getCropWidth(false);
                    croppingHeight = getCropHeight(false);
                    offX = ((Number)c.get("left")).intValue();
                    offY = ((Number)c.get("top")).intValue();
                } else {
                    croppingWidth = getCropWidth(true);
                    croppingHeight = getCropHeight(true);
                    offX = ((Number)c.get("left")).intValue();
                    offY = ((Number)c.get("top")).intValue();
                    transformScaleX=getCropTransformRatioX();
                    transformScaleY=getCropTransformRatioY();
                }
            }

            // A zero dimension leaves the image view's layout size as it was.
            if(croppingWidth!=0 && croppingHeight!=0) {
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.width = croppingWidth;
                params.height = croppingHeight;
                imageView.setLayoutParams(params);
            }
            imageView.setX(offX);
            imageView.setY(offY);
            imageView.setScaleX(transformScaleX);
            imageView.setScaleY(transformScaleY);

            setCroppingPath(crop);
        }
    }

    /**
     * An ellipse is a circle of radius 50 in a 100 by 100 box, which buildClipPath stretches to
     * the view; path data is parsed from content, and any other type clears the shape. cropBounds
     * keeps its old value when the new path is null.
     */
    public void setCroppingPath(Map _crop) {
        boolean validCrop = false;
        if(_crop != null && _crop.size()!= 0) {
            validCrop = true;
        }
        if(!validCrop) {
            cropPath = null;
        } else {
            String type = (String)_crop.get("type");
            if (type.equals("ellipse")) {
                cropPath = new Path();
                cropPath.addCircle(50, 50, 50, Path.Direction.CCW);
                cropPath.close();
            } else if(type.equals("path")) {
                cropPath = PathParser.createPathFromPathData((String) _crop.get("content"));
            } else {
                cropPath = null;
            }
            if(cropPath != null) {
                cropBounds = new RectF();
                cropPath.computeBounds(cropBounds, true);
            }
        }
    }

    /**
     * Without an image view, one is created on the main thread and a load always follows, whatever
     * force says; with one, a load happens only when force is true. The load itself is queued in
     * the background by ImageLoadTask.
     */
    public final void loadImage(final Boolean force) {
        final ImageLoadTask task = new ImageLoadTask(this);
        if(imageView==null) {
            MainThreadExecutor.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    createImageView(ImageCropView.this);
                    task.run();
                }
            });
        } else {
            if(force) task.run();
        }
    }

    public void setSource(Map s) {
        boolean forceLoad = false;
        // A reload is forced only when no source was set or the new one differs by equals; before
        // readyToDraw the source is only stored, and onShow loads it later.
        if(source == null || !(source.equals(s))) {
            forceLoad = true;
        }
        source = s;
        if(this.readyToDraw) {
            loadImage(forceLoad);
        }
    }

    @Override
    public void setTransform(Map transform) {
        super.setTransform(transform);
        // With a shadow and no multi-crop, setCrop(null) recomputes the layout from the new
        // transform size and also clears the stored crop and cropPath.
        if(this.imageView != null && !isMultiCrop() && this.shadowBounds != null && !this.shadowBounds.isEmpty()) {
            setCrop(null);
        }
    }
}
