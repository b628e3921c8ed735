/*
 * Keeps a registry of scripted units keyed by string id and applies requests from the script side
 * to them: creating units, reading and writing properties, calling methods and running property
 * animations. Each request finds its unit by id and then walks an ordered chain of checks that
 * pairs a name (a method name, or a property name turned into "set…", "get…" or "animate…") with
 * the unit's runtime type; the first pair that matches handles it, and a request that matches
 * nothing does nothing. The registry map, the pending popup opens and the map of running
 * animations are the shared state that these entry points read and change. Results are reported
 * back by building window.core script calls and passing them to evaluateScript. The constructor
 * reads orientation and system UI flags for one folder from the project JSON, and release tears
 * every registered unit down.
 */
package com.dratazo.sdk.core.ui.manager;

import app.analytics.AnalyticsManager;
import app.analytics2.AnalyticsTracker;
import app.animation.AnimationController;
import app.animation.AnimationTrack;
import app.crop.PlaceholderObject;
import app.crop.AudioView;
import app.crop.BackgroundInterpolator;
import app.crop.BackgroundUpdater;
import app.crop.BaseWidget;
import app.crop.BorderAnimation;
import app.crop.BorderTransition;
import units.CameraCaptureView;
import app.crop.ContentSizeUpdater;
import app.crop.ContentSizeUpdater2;
import app.crop.ContentSizeUpdater3;
import app.crop.ContentSizeUpdater4;
import app.crop.CropApplier;
import app.crop.CroppingPathApplier;
import app.crop.DataProviderBinding;
import app.crop.DefMarkerSetter;
import app.crop.DelegatingAnimation;
import app.crop.ModuleRemoveTask;
import app.crop.DraggableView;
import app.crop.FadeTransition;
import app.crop.AnimationView;
import app.crop.FrameSequenceView;
import app.crop.ImageCropView;
import widget.InputView;
import app.crop.InvalidateRunnable;
import app.crop.NotificationHelper;
import units.MainThreadTask;
import app.crop.MapWidget;
import app.crop.MarkerEventRunnable;
import app.crop.MaxZoomTask;
import app.crop.MediaRegistry;
import app.crop.ModuleDownloadManager;
import app.crop.ModuleLoaderView;
import units.ObjectLoaderView;
import app.crop.ObjectState;
import app.crop.OffsetAnimation;
import app.crop.PointMap;
import app.crop.TouchConsumingView;
import app.crop.PropertyMapView;
import app.crop.PurchaseView;
import app.crop.RateAnimation;
import app.crop.RecyclerContainer;
import app.crop.RichTextView;
import app.crop.ScaleMap;
import app.crop.ScaleParams;
import app.crop.ScreenshotCapture;
import app.crop.SetIntegerFieldTask;
import app.crop.SetListTask;
import app.crop.SetMinZoomTask;
import app.crop.SetUserZoomTask;
import app.crop.ShadowLayout;
import app.crop.ShadowTransition;
import app.crop.ShapeBoundsTransition;
import app.crop.ShapeView;
import app.crop.SizeAnimation;
import app.crop.SnapScrollLayout;
import units.SnapshotTask;
import app.crop.StackLayerView;
import app.crop.StackPagerView;
import app.crop.StackSeekListener;
import app.crop.TimeBasedView;
import app.crop.TimelineAnimationView;
import app.crop.UnusedAssetCleaner;
import app.crop.UserScrollSetter;
import app.crop.Vibration;
import app.crop.VideoObject;
import app.crop.VideoOpener;
import app.crop.VideoView;
import app.crop.ViewFadeRunnable;
import app.crop.ViewShowRunnable;
import app.crop.ViewTweenAnimation;
import app.crop.VolumeAnimation;
import app.crop.WebWidget;
import app.crop.ZoomMapView;
import element.Element;
import element.ElementFactory;
import app.device.AssetFiles;
import app.device.GlideClearTask;
import app.device.JsonUtil;
import app.device.MainThreadExecutor;
import app.listener.BaseSensor;
import app.sensor.BeaconSensor;
import app.sensor.BleSensor;
import app.sensor.CompassSensor;
import app.sensor.LocationMarkers;
import app.sensor.MicSensor;
import app.sensor.SensorTrigger;
import app.sensor.ShakeTimer;
import app.sensor.TiltMarkers;
import app.control.PlayerControl;
import app.sync.Syncable;
import lists.ListDiff;
import action.ActionResult;
import reporting.ErrorReporter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.animation.PathInterpolatorCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.recyclerview.widget.RecyclerView;

import com.eclipsesource.v8.V8Object;
import com.malmstein.fenster.view.FensterVideoView;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

public class UnitManager implements RenderManager {

    /**
     * Registry from unit id to unit. createUnit and registerView add entries, removeView deletes
     * them, and getUnit reads them. It is a plain HashMap, and removeViewAsync moves removals onto
     * the main thread.
     */
    public HashMap<String, Element> units = new HashMap<>();
    /**
     * Stays null unless it is assigned from outside. createUnit passes it to the factory for every
     * unit it builds.
     */
    public PSCProjectFolderActivity activity = null;
    public HashMap<String, Boolean> booleanFlags = new HashMap<>();
    public DataSource dataSource;
    /**
     * Maps a target unit id to the proxyId of the popup that asked to open it before the target
     * existed. createUnit removes and acts on the entry when a unit with that id is created.
     */
    public HashMap<String, String> pendingOpens = new HashMap<>();
    /**
     * Maps an animation id to its controller. runAnimation adds the entry and removes it when
     * nothing was animated, and the fallback animator's cancel listener also removes it. Because
     * this is a synchronized wrapper, code that iterates over it must hold the map's lock, as
     * runAnimation does.
     */
    public Map<String, AnimationController> runningAnimations = Collections.synchronizedMap(new HashMap<String, AnimationController>());
    /**
     * The folder id and raw project JSON that were given to the constructor.
     */
    public String folderId;
    public String folderJson;
    /**
     * Releases every registered unit, then posts a GlideClearTask to the main thread and asks the
     * VM for a collection. Entries stay in units, so callers must not keep using this manager as
     * though it were still live.
     */
    public final void release() {
        ErrorReporter.getInstance();
        // Each unit is released in its own try, so one that throws does not stop the rest.
        for (Element unit : units.values()) {
            try {
                unit.release();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Posted only after the loop, so image cache clearing runs on the main thread once all
        // units have let go of their resources.
        MainThreadExecutor.post(new GlideClearTask());
        // This is only a request; the VM may ignore it.
        System.gc();
    }
    /**
     * Set by the constructor to true when the folder's width is smaller than its height. It stays
     * false when the folder is not found or its sizes are not numbers.
     */
    public boolean isPortrait = false;
    /**
     * Taken from the folder's data.sysUiVisibility when that value is a number; otherwise it stays
     * 0.
     */
    public int systemUiVisibility = 0;

    /**
     * Parses the project JSON as a list of screens, searches the first screen's "folders" list for
     * the entry whose _id equals id, and reads orientation and UI flags from that entry's "data"
     * map. The constructor does not keep the parsed structure; only folderJson holds the raw text.
     */
    public UnitManager(String id, String json, DataSource ds) {
        folderId = id;
        folderJson = json;
        dataSource = ds;

        // When parsing gives null, nothing is read and both flags keep their defaults. A non-null
        // list must hold at least one screen, because get(0) is called without a size check.
        ArrayList<Map> screens = JsonUtil.parse(ArrayList.class, json);
        if (screens != null) {
            Map sobj = screens.get(0);
            ArrayList<Map> folders = (ArrayList<Map>) sobj.get("folders");
            if (folders != null) {
                for (Map item : folders) {
                    // Every folder entry needs an _id, since equals is called on it. The loop does
                    // not break, so if several folders share the id, the last one's values win.
                    if (item.get("_id").equals(id)) {
                        Object dataobj = item.get("data");
                        if (dataobj instanceof Map) {
                            Map<String, Object> data = (Map)dataobj;
                            Object objw = data.get("width");
                            Object objh = data.get("height");

                            if (data.containsKey("sysUiVisibility")) {
                                Object sysUiVisibilityObj = data.get("sysUiVisibility");
                                if (sysUiVisibilityObj instanceof Number) {
                                    Number sysUiVisibility = (Number)sysUiVisibilityObj;
                                    // intValue truncates, so a JSON value of 1280.0 becomes 1280.
                                    systemUiVisibility = sysUiVisibility.intValue();
                                }
                            }

                            if (objw instanceof Number && objh instanceof Number) {
                                Number w = (Number) objw;
                                Number h = (Number) objh;

                                // For example, width 1080 and height 1920 give true; a square 1000
                                // by 1000 folder gives false.
                                isPortrait = w.intValue() < h.intValue();
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Moves a ShadowLayout unit under another ShadowLayout unit. When an index is given and the
     * new parent is animatable, the view is placed in front of the first sibling whose zindex is
     * larger than that index.
     */
    public final void moveView(String parentId, String viewId, Number index) {
        // Both ids must name ShadowLayout units or be unknown. A unit of another type makes this
        // cast throw ClassCastException.
        final ShadowLayout shadowLayout = (ShadowLayout)getUnit(viewId);
        if (shadowLayout != null) {

            // The view is detached from its current parent first, because an Android view can have
            // only one parent and adding an attached child throws IllegalStateException.
            if (shadowLayout.getParent() != null)
                ((ViewGroup)shadowLayout.getParent()).removeView(shadowLayout);

            // When the parent id is unknown, the view has already been detached and is left out of
            // the hierarchy.
            final ShadowLayout target = (ShadowLayout)getUnit(parentId);

            if (target != null) {
                // This stays -1 when no index is given, when the parent is not animatable, or when
                // no sibling has a larger zindex. That value is passed unchanged to addChildAt.
                int clone = -1;

                if (target.isAnimatable()) {
                    if (index != null)
                        shadowLayout.zindex = index.intValue();

                    if (index != null) {
                        int childCount = target.getChildCount();
                        // Worked example: sibling ShadowLayouts with zindex 0, 2 and 5 and an
                        // index of 3 give clone = 2, the first child whose zindex is above 3. The
                        // moved view was removed above, so it is never counted among its own
                        // siblings.
                        for (int i = 0; i < childCount; ++i) {
                            View subView = target.getChildAt(i);
                            if (subView instanceof ShadowLayout) {
                                if (((ShadowLayout) subView).getZindex() > index.intValue()) {
                                    clone = i;
                                    break;
                                }
                            }
                        }
                    }
                }

                target.addChildAt(shadowLayout, clone);
            }
        }
    }

    /**
     * Builds one AnimationController from a map of unit id to property changes, then picks a
     * spring or a timed ValueAnimator to drive it. For each property, the unit either gets an
     * AnimationTrack, or the change is applied at once when the property cannot be tweened.
     * Overlapping tracks are removed from other running controllers, and the controller is
     * returned. When no track is produced, the 'animate' event is triggered at once and null is
     * returned.
     */
    public final AnimationController runAnimation(final String animationId, final String eventId, Map<String, ArrayList<Map>> animations, Number duration, final Map options) {
        final AnimationController animationController = new AnimationController();
        // The controller is registered before any track is built, so the overlap pass below can
        // tell it apart from the others. The entry is removed again at the end if no track was
        // added.
        runningAnimations.put(animationId, animationController);

        for (HashMap.Entry<String, ArrayList<Map>> obj : animations.entrySet()) {
            String key = obj.getKey();
            // Each key is a unit id and each value is a list of {property, value} maps. An id with
            // no registered unit adds nothing to the animation.
            final Element mainView = getUnit(key);

            if (mainView != null) {
                ArrayList<Map> store = obj.getValue();
                int size = store.size();
                // This only presizes the list. For example, 20 properties give a capacity of 20 +
                // 5 + 2 = 27.
                ArrayList<String> propertyNames = new ArrayList<>((int) (size + 5L + size / 10));
                for (Map property : store) {
                    propertyNames.add((String) property.get("property"));
                }

                // The unit receives the full list of animated property names before any track for
                // it is built.
                mainView.setAnimatedProperties(propertyNames);

                for (Map property : store) {
                    String propName = (String) property.get("property");
                    Object propValue = property.get("value");
                    AnimationTrack track = null;
                    // Builds the name that the branches below match on; for example,
                    // "cornerRadius" becomes "animateCornerRadius". Property names must be
                    // non-empty, because charAt(0) is read.
                    String animatedProp = "animate" + Character.toUpperCase(propName.charAt(0)) + propName.substring(1);

                    // Branches are tried in order, and the first one whose name and unit type
                    // match handles the property. Several branches apply their value immediately
                    // and leave track null, so they add nothing to the controller.
                    if (animatedProp.equals("animateBackground") && mainView instanceof ShadowLayout) {
                        ShadowLayout shadowLayout = (ShadowLayout) mainView;

                        Map<String, Object> nextDataSource = (Map<String, Object>) propValue;
                        Map<String, Object> currentDataSource = shadowLayout.background;

                        // a fast background change skips the animation and applies the new background directly
                        boolean fast = true;

                        // The background is tweened only in these cases: shadows are enabled and
                        // the pair is solid or empty; both are linear gradients with the same
                        // number of entries; both are radial gradients with the same number of
                        // entries; or the pair is solid or empty. For example, a linear gradient
                        // with 3 entries going to one with 2 entries takes the fast path.
                        if (shadowLayout.isShadowEnabled() && ShadowLayout.isSolidOrEmpty(currentDataSource, nextDataSource)) {
                            fast = false;
                        } else if (currentDataSource != null && nextDataSource != null) {
                            if (currentDataSource.containsKey("linear") && nextDataSource.containsKey("linear")) {
                                Map<String, Object> currentLinear = (Map<String, Object>) currentDataSource.get("linear");
                                Map<String, Object> nextLinear = (Map<String, Object>) nextDataSource.get("linear");
                                if (currentLinear.containsKey("entries") && nextLinear.containsKey("entries")) {
                                    int currentSize = ((ArrayList<Map<String, Object>>) currentLinear.get("entries")).size();
                                    int nextSize = ((ArrayList<Map<String, Object>>) nextLinear.get("entries")).size();

                                    if (currentSize == nextSize) {
                                        fast = false;
                                    }
                                }
                            } else if (currentDataSource.containsKey("radial") && nextDataSource.containsKey("radial")) {
                                Map<String, Object> currentLinear = (Map<String, Object>) currentDataSource.get("radial");
                                Map<String, Object> nextLinear = (Map<String, Object>) nextDataSource.get("radial");
                                if (currentLinear.containsKey("entries") && nextLinear.containsKey("entries")) {
                                    int currentSize = ((ArrayList<Map<String, Object>>) currentLinear.get("entries")).size();
                                    int nextSize = ((ArrayList<Map<String, Object>>) nextLinear.get("entries")).size();

                                    if (currentSize == nextSize) {
                                        fast = false;
                                    }
                                }
                            } else if (ShadowLayout.isSolidOrEmpty(currentDataSource, nextDataSource)) {
                                fast = false;
                            }
                        }

                        if (!fast) {
                            // The interpolator blends from the current background to the next one
                            // on each frame, and BackgroundUpdater stores the final background
                            // when the track ends.
                            track = new AnimationTrack(shadowLayout, "animateBackground");
                            track.updaters.add(new BackgroundInterpolator(shadowLayout, currentDataSource, nextDataSource));
                            track.endActions.add(new BackgroundUpdater(shadowLayout, nextDataSource));
                        } else {
                            // The new background is stored at once, and the redraw is posted to
                            // the main thread.
                            shadowLayout.setBackground(nextDataSource);
                            MainThreadExecutor.post(new InvalidateRunnable(shadowLayout));
                        }
                    } else if (animatedProp.equals("animateCornerRadius") && mainView instanceof ShadowLayout) {
                        ShadowLayout shadowLayout = (ShadowLayout) mainView;
                        // One radius is spread over all four corners; for example, 12 becomes [12,
                        // 12, 12, 12]. The end action then stores the single value on the layout.
                        Integer radius = ((Number)propValue).intValue();

                        track = shadowLayout.createCornerRadiusAnimation(new ArrayList(Arrays.asList(radius, radius, radius, radius)));
                        track.endActions.add(new SetIntegerFieldTask(shadowLayout, radius));
                    } else if (animatedProp.equals("animateRadius") && mainView instanceof ShadowLayout) {
                        ShadowLayout shadowLayout = (ShadowLayout) mainView;
                        // Unlike cornerRadius, this takes the per-corner list as given and adds no
                        // end action.
                        ArrayList<Number> radius = (ArrayList<Number>) propValue;

                        track = shadowLayout.createCornerRadiusAnimation(radius);
                    } else if (animatedProp.equals("animateShadow") && mainView instanceof ShadowLayout) {
                        ShadowLayout shadowLayout = (ShadowLayout) mainView;
                        ArrayList nextShadows = (ArrayList) propValue;
                        ArrayList<Map<String, Object>> startValues = shadowLayout.shadows;

                        ArrayList<Map<String, Object>> targetValues = new ArrayList<>();
                        // targetValues gets one empty map per shadow slot of the longer list. For
                        // example, 1 current shadow and 3 next shadows give 3 maps, which are
                        // passed to ShadowTransition together with both lists.
                        int maxLength = Math.max(startValues == null ? 0 : startValues.size(), nextShadows == null ? 0 : nextShadows.size());

                        for (int i = 0; i < maxLength; ++i) {
                            targetValues.add(new HashMap<String, Object>());
                        }

                        // Caching is on unless "transform" is listed in the layout's disabled
                        // effects.
                        boolean cache = !shadowLayout.disabledEffects.contains("transform");

                        float cacheX = shadowLayout.getX() - shadowLayout.shadowBounds.left;
                        float cacheY = shadowLayout.getY() - shadowLayout.shadowBounds.top;
                        // For views other than ShapeView, the shadow bounds are added to the size.
                        // For example, width 100 with shadow bounds 20 wide gives 120, while a
                        // ShapeView keeps 100.
                        float targetWidth = shadowLayout instanceof ShapeView ? shadowLayout.getCurrentWidth() : (shadowLayout.getCurrentWidth() + shadowLayout.shadowBounds.width());
                        float targetHeight = shadowLayout instanceof ShapeView ? shadowLayout.getCurrentHeight() : (shadowLayout.getCurrentHeight() + shadowLayout.shadowBounds.height());

                        track = new AnimationTrack(shadowLayout, "animateShadow");
                        track.updaters.add(new ShadowTransition(shadowLayout, targetValues, startValues, nextShadows, cache, cacheX, cacheY, targetWidth, targetHeight));

                        // When the track ends, SetListTask stores the new shadow list on the
                        // layout.
                        track.endActions.add(new SetListTask(shadowLayout, nextShadows));
                    } else if (animatedProp.equals("animateOpacity") && mainView instanceof ShadowLayout) {
                        ShadowLayout shadowLayout = (ShadowLayout) mainView;
                        track = shadowLayout.createOpacityAnimation((Number) propValue);
                    } else if (animatedProp.equals("animateTransform") && mainView instanceof ShadowLayout) {
                        ShadowLayout shadowLayout = (ShadowLayout) mainView;
                        track = shadowLayout.createTransformAnimation((Map) propValue);
                    } else if (animatedProp.equals("animateUserInteraction") && mainView instanceof ShadowLayout) {
                        ShadowLayout shadowLayout = (ShadowLayout) mainView;
                        // User interaction, zindex and includeInLayout are not tweened. They take
                        // effect as soon as the animation is set up, and a null zindex leaves the
                        // old value in place.
                        shadowLayout.setUserInteraction((Boolean) propValue);
                    } else if (animatedProp.equals("animateZindex") && mainView instanceof ShadowLayout) {
                        ShadowLayout shadowLayout = (ShadowLayout)mainView;
                        Number zindex = (Number) propValue;
                        if (zindex != null) {
                            shadowLayout.zindex = zindex.intValue();
                        }
                    } else if (animatedProp.equals("animateIncludeInLayout") && mainView instanceof ShadowLayout) {
                        ShadowLayout shadowLayout = (ShadowLayout)mainView;
                        shadowLayout.setIncludeInLayout((Boolean) propValue);
                    } else if (animatedProp.equals("animateVisible") && mainView instanceof ShadowLayout) {
                        ShadowLayout shadowLayout = (ShadowLayout)mainView;
                        Boolean value = (Boolean)propValue;
                        float previousAlpha = shadowLayout.opacity.floatValue();
                        // Showing fades toward the layout's opacity, and hiding fades toward 0.
                        // For example, hiding a visible view with opacity 0.8 and alpha 0.8 fades
                        // from 0.8 to 0, then ViewFadeRunnable runs with 0.8 at the end.
                        float nextAlpha = value ? shadowLayout.opacity.floatValue() : 0.f;
                        track = new AnimationTrack(shadowLayout, "animateVisible");
                        track.done = true;

                        if (!value) {
                            track.endActions.add(new ViewFadeRunnable(shadowLayout, previousAlpha));
                        } else
                            MainThreadExecutor.post(new ViewShowRunnable(shadowLayout));

                        // A view that is not currently visible starts from alpha 0, so the fade-in
                        // begins fully transparent instead of at a stale alpha.
                        float startAlpha = !shadowLayout.visible ? 0.f : shadowLayout.getAlpha();
                        track.updaters.add(new FadeTransition(shadowLayout, startAlpha, nextAlpha));
                    } else if (animatedProp.equals("animateDefaultContentOffset") && mainView instanceof SnapScrollLayout) {
                        SnapScrollLayout scrollableLayout = (SnapScrollLayout) mainView;
                        track = scrollableLayout.buildOffsetAnimation((ArrayList) propValue);
                    } else if (animatedProp.equals("animateContentSize") && mainView instanceof SnapScrollLayout) {
                        SnapScrollLayout scrollableLayout = (SnapScrollLayout) mainView;
                        ArrayList<Number>  newContentSize = (ArrayList<Number>) propValue;

                        if (newContentSize != null && newContentSize.size() > 0) {
                            int startContentSizeX = scrollableLayout.contentSize.get(0).intValue();
                            int startContentSizeY = scrollableLayout.contentSize.get(1).intValue();
                            int nextContentSizeX = newContentSize.get(0).intValue();
                            int nextContentSizeY = newContentSize.get(1).intValue();
                            track = new AnimationTrack(scrollableLayout, "animateContentSize");
                            // The start action runs only when the content grows on at least one
                            // axis. For example, going from 1000x800 to 1200x800 adds it, while
                            // going from 1000x800 to 900x700 does not. The end action stores the
                            // final size in either case.
                            if (startContentSizeX < nextContentSizeX || startContentSizeY < nextContentSizeY) {
                                track.startActions.add(new ContentSizeUpdater2(scrollableLayout, startContentSizeX, nextContentSizeX, startContentSizeY, nextContentSizeY));
                            }
                            track.endActions.add(new ContentSizeUpdater(scrollableLayout, newContentSize));
                            // Unless the "defaultContentOffset" effect is disabled, the scroll
                            // offset is clamped so it does not go past the new content. For
                            // example, scrollX 500 with content width 1200 and view width 1000
                            // gives a gap of 200, so the offset animates to 200.
                            if (scrollableLayout.disabledEffects.indexOf("defaultContentOffset") == -1) {
                                ArrayList<Integer> containerOffset = new ArrayList<Integer>();
                                boolean isset = false;
                                if (scrollableLayout.horizontalView != null) {
                                    isset = true;
                                    int currentOffsetX = scrollableLayout.horizontalView.getScrollX();
                                    int nextOffsetGap = nextContentSizeX - scrollableLayout.getWidth();

                                    containerOffset.add(Math.min(currentOffsetX, nextOffsetGap));
                                }
                                else
                                    containerOffset.add(0);

                                if (scrollableLayout.verticalView != null) {
                                    isset = true;
                                    int currentOffsetY = scrollableLayout.verticalView.getScrollY();
                                    int nextOffsetGap = nextContentSizeY - scrollableLayout.getHeight();

                                    containerOffset.add(Math.min(currentOffsetY, nextOffsetGap));
                                }
                                else
                                    containerOffset.add(0);

                                if (isset) {
                                    AnimationTrack offsetTrack = scrollableLayout.buildOffsetAnimation(containerOffset);
                                    // The offset track is wrapped in this track's updaters, so it
                                    // advances on the same clock rather than as a separate track.
                                    track.updaters.add(new DelegatingAnimation(offsetTrack));
                                }
                            }
                        }
                        // The field is replaced before the animation runs, so later reads of
                        // contentSize see the target size during the tween.
                        scrollableLayout.contentSize = newContentSize;
                    } else if (animatedProp.equals("animateIsUserScroll") && mainView instanceof SnapScrollLayout) {
                        SnapScrollLayout scrollableLayout = (SnapScrollLayout) mainView;
                        scrollableLayout.setIsUserScroll((Boolean)propValue);
                    } else if (animatedProp.equals("animateIsUserScroll") && mainView instanceof ZoomMapView) {
                        ZoomMapView scrollableLayout = (ZoomMapView) mainView;
                        Boolean scroll = (Boolean)propValue;
                        // ZoomMapView scroll and zoom flags are not tweened; the change is posted
                        // to the main thread.
                        MainThreadExecutor.post(new UserScrollSetter(scrollableLayout, scroll));
                    } else if (animatedProp.equals("animateIsUserZoom") && mainView instanceof ZoomMapView) {
                        ZoomMapView scrollableLayout = (ZoomMapView) mainView;
                        Boolean zoom = (Boolean)propValue;
                        MainThreadExecutor.post(new SetUserZoomTask(scrollableLayout, zoom));
                    } else if (animatedProp.equals("animateZoomFocusPoint") && mainView instanceof ZoomMapView) {
                        ZoomMapView scrollableLayout = (ZoomMapView) mainView;
                        scrollableLayout.setZoomFocusPoint((ArrayList) propValue);
                    } else if (animatedProp.equals("animateMinZoom") && mainView instanceof ZoomMapView) {
                        ZoomMapView scrollableLayout = (ZoomMapView) mainView;
                        Number minZoomObj = (Number) propValue;
                        SetMinZoomTask minZoomTask = new SetMinZoomTask(scrollableLayout, minZoomObj);
                        // If the current zoom is below the new minimum and a zoom animation can be
                        // built, the view zooms up and the minimum is stored when the track ends.
                        // Otherwise, including when createZoomAnimation returns null, the task
                        // runs at once on the calling thread.
                        if (scrollableLayout.zoomView.getRealZoom() < minZoomObj.floatValue()
                                && (track = scrollableLayout.createZoomAnimation(new ScaleMap(minZoomObj))) != null) {
                            track.endActions.add(minZoomTask);
                        }
                        else {
                            minZoomTask.run();
                        }
                    } else if (animatedProp.equals("animateMaxZoom") && mainView instanceof ZoomMapView) {
                        ZoomMapView scrollableLayout = (ZoomMapView) mainView;
                        Number maxZoomObj = (Number) propValue;
                        MaxZoomTask maxZoomTask = new MaxZoomTask(scrollableLayout, maxZoomObj);
                        // This mirrors the minimum case: zoom is animated down only when it is
                        // above the new maximum. For example, with real zoom 3 and maximum 2, the
                        // view animates to 2, then MaxZoomTask runs.
                        if (scrollableLayout.zoomView.getRealZoom() > maxZoomObj.floatValue()
                                && (track = scrollableLayout.createZoomAnimation(new ScaleParams(maxZoomObj))) != null) {
                            track.endActions.add(maxZoomTask);
                        } else {
                            maxZoomTask.run();
                        }
                    } else if (animatedProp.equals("animateMarker") && mainView instanceof ZoomMapView) {
                        ZoomMapView scrollableLayout = (ZoomMapView) mainView;
                        String target  = (String)propValue;

                        // The value names an entry in the view's markers map. An unknown marker
                        // name produces no track.
                        Map<String, Object> params = (Map<String, Object>) scrollableLayout.markers.get(target);

                        if (params != null)
                            track = scrollableLayout.createZoomAnimation(scrollableLayout.parseZoomTarget(params));
                    } else if (animatedProp.equals("animateDefMarker") && mainView instanceof ZoomMapView) {
                        ZoomMapView scrollableLayout = (ZoomMapView) mainView;
                        String target  = (String)propValue;

                        DefMarkerSetter defMarkerSetter = new DefMarkerSetter(scrollableLayout, target);
                        Map<String, Object> params = (Map<String, Object>) scrollableLayout.markers.get(target);

                        // When the marker exists and a zoom animation can be built, the default
                        // marker is set when the track ends; otherwise it is set immediately.
                        if (params != null && (track = scrollableLayout.createZoomAnimation(scrollableLayout.parseZoomTarget(params)))!=null)
                            track.endActions.add(defMarkerSetter);
                        else {
                            defMarkerSetter.run();
                        }
                    } else if (animatedProp.equals("animateContentSize") && mainView instanceof ZoomMapView) {
                        ZoomMapView zoomMapView = (ZoomMapView) mainView;
                        ArrayList<Number> stats = (ArrayList<Number>) propValue;

                        // Nothing is applied when the zoom view is missing. stats must hold width
                        // and height as its first two entries.
                        if (zoomMapView.zoomView != null) {
                            float realZoom = zoomMapView.zoomView.getRealZoom();
                            float currentPanX = zoomMapView.zoomView.getPanX() * realZoom;
                            float currentPanY = zoomMapView.zoomView.getPanY() * realZoom;
                            // Pans are scaled by the real zoom, and each one is kept at or above
                            // -size*zoom + viewSize so the far edge of the content stays in view.
                            // For example, zoom 2, panX -600 (-1200 scaled), content width 500 and
                            // view width 800 give max(-1200, -200) = -200, so a pan animation is
                            // needed.
                            float nextPanX = Math.max(currentPanX, -stats.get(0).floatValue() * realZoom + zoomMapView.zoomView.getWidth());
                            float nextPanY = Math.max(currentPanY, -stats.get(1).floatValue() * realZoom + zoomMapView.zoomView.getHeight());
                            if (nextPanX != currentPanX || nextPanY != currentPanY) {
                                track = zoomMapView.createZoomAnimation(new PointMap(nextPanX, nextPanY));
                                track.endActions.add(new ContentSizeUpdater3(zoomMapView, stats));
                            } else {
                                // When the pan does not need to move, the new size is posted to
                                // the main thread without a track.
                                MainThreadExecutor.post(new ContentSizeUpdater4(zoomMapView, stats));
                            }
                        }
                    } else if (animatedProp.equals("animateIsUserScroll") && mainView instanceof StackPagerView) {
                        StackPagerView scrollableLayout = (StackPagerView) mainView;
                        scrollableLayout.setIsUserScroll((Boolean) propValue);
                    } else if (animatedProp.equals("animateDefaultIndex") && mainView instanceof StackPagerView) {
                        StackPagerView scrollableLayout = (StackPagerView) mainView;
                        Number value = (Number) propValue;

                        // The horizontal pager is used when present; otherwise the vertical pager
                        // must exist.
                        int currentItem = scrollableLayout.horizontalPager != null ? scrollableLayout.horizontalPager.getCurrentItem() : scrollableLayout.verticalPager.getCurrentItem();
                        int targetItem = value.intValue();

                        track = new AnimationTrack(scrollableLayout, "animateDefaultIndex");
                        track.updaters.add(new StackSeekListener(scrollableLayout, currentItem, targetItem));
                    } else if (animatedProp.equals("animateIsUserScroll") && mainView instanceof RecyclerContainer) {
                        RecyclerContainer scrollableLayout = (RecyclerContainer) mainView;
                        scrollableLayout.setIsUserScroll((Boolean) propValue);
                    } else if (animatedProp.equals("animateBorder") && mainView instanceof ShapeView) {
                        ShapeView shapeView = (ShapeView) mainView;
                        Map<String, Object> nextDataSource = (Map<String, Object>) propValue;

                        // The next border must hold a "solid" map with a numeric "weight". Its
                        // color comes from solidColorOf, and the tween runs from the view's
                        // current weight and color.
                        Map<String, Object> solid = (Map<String, Object>) nextDataSource.get("solid");
                        float startBorderWeight = shapeView.borderWeight;
                        float nextBorderWeight = ((Number) solid.get("weight")).floatValue();

                        int startBorderColor = shapeView.borderColor;
                        int nextBorderColor = ShadowLayout.solidColorOf(nextDataSource);

                        track = new AnimationTrack(shapeView, "animateBorder");
                        track.updaters.add(new BorderTransition(shapeView, startBorderWeight, nextBorderWeight, startBorderColor, nextBorderColor));
                    } else if (animatedProp.equals("animateShapeBounds") && mainView instanceof ShapeView) {
                        ShapeView shapeView = (ShapeView) mainView;
                        Map<String, Object> nextShapeBounds = (Map<String, Object>) propValue;

                        // Both the current and next bounds maps must contain numeric left, top,
                        // width and height, since each is unboxed without a null check.
                        float startLeft = ((Number) shapeView.shapeBounds.get("left")).floatValue();
                        float nextLeft = ((Number) nextShapeBounds.get("left")).floatValue();

                        float startTop = ((Number) shapeView.shapeBounds.get("top")).floatValue();
                        float nextTop = ((Number) nextShapeBounds.get("top")).floatValue();

                        float startWidth= ((Number) shapeView.shapeBounds.get("width")).floatValue();
                        float nextWidth = ((Number) nextShapeBounds.get("width")).floatValue();

                        float startHeight = ((Number) shapeView.shapeBounds.get("height")).floatValue();
                        float nextHeight = ((Number) nextShapeBounds.get("height")).floatValue();

                        track = new AnimationTrack(shapeView, "animateShapeBounds");
                        track.updaters.add(new ShapeBoundsTransition(shapeView, startLeft, nextLeft, startTop, nextTop, startWidth, nextWidth, startHeight, nextHeight));
                    } else if (animatedProp.equals("animateCrop") && mainView instanceof ImageCropView) {
                        ImageCropView imageCropView = (ImageCropView) mainView;
                        Map<String, Object> nextCropSource = (Map) propValue;
                        // The crop is stored on the view before anything is drawn, so later code
                        // sees the target crop even when it is applied later.
                        imageCropView.crop = nextCropSource;
                        if (imageCropView.imageView != null) {
                            // an image without layout and size yet gets the crop applied later
                            if (!imageCropView.imageView.isLaidOut() && imageCropView.imageView.getWidth() + imageCropView.imageView.getHeight() == 0) {
                                MainThreadExecutor.post(new CropApplier(imageCropView, nextCropSource));
                            } else {
                                // A null or empty crop counts as a reset and targets position 0,0
                                // at scale 1. Otherwise the scale is crop size over image size;
                                // for example, crop width 200 on an image 400 wide gives a scale
                                // of 0.5.
                                boolean reset = nextCropSource == null || nextCropSource.size() == 0;
                                float targetPositionX = 0;
                                float targetPositionY = 0;
                                float referencePositionX = imageCropView.imageView.getX();
                                float referencePositionY = imageCropView.imageView.getY();
                                float referenceScaleX = imageCropView.imageView.getScaleX();
                                float referenceScaleY = imageCropView.imageView.getScaleY();
                                float targetScaleX = 1;
                                float targetScaleY = 1;

                                if (!reset) {
                                    targetPositionX = ((Number) nextCropSource.get("left")).floatValue();
                                    targetPositionY = ((Number) nextCropSource.get("top")).floatValue();
                                    targetScaleX = (float) imageCropView.getCropWidth(Boolean.FALSE) / (float) imageCropView.imageView.getWidth();
                                    targetScaleY = (float) imageCropView.getCropHeight(Boolean.FALSE) / (float) imageCropView.imageView.getHeight();
                                }

                                track = new AnimationTrack(imageCropView, "animateCrop");
                                track.endActions.add(new CroppingPathApplier(imageCropView, nextCropSource));

                                // The position pairs are passed as current then target, while the
                                // scale pairs are passed as target then current.
                                track.updaters.add(new ViewTweenAnimation(imageCropView, referencePositionX, targetPositionX, referencePositionY, targetPositionY, targetScaleX, referenceScaleX, targetScaleY, referenceScaleY));
                            }
                        }
                    } else if (animatedProp.equals("animateBorder") && mainView instanceof ImageCropView) {
                        ImageCropView shapeView = (ImageCropView) mainView;
                        Map<String, Object> nextDataSource = (Map<String, Object>) propValue;

                        Map<String, Object> solid = (Map<String, Object>) nextDataSource.get("solid");
                        float startBorderWeight = shapeView.borderWeight;
                        float nextBorderWeight = ((Number) solid.get("weight")).floatValue();

                        int startBorderColor = shapeView.borderColor;
                        int nextBorderColor = ShadowLayout.solidColorOf(nextDataSource);

                        track = new AnimationTrack(shapeView, "animateBorder");
                        // Same inputs as the ShapeView border branch, but driven by a
                        // BorderAnimation updater.
                        track.updaters.add(new BorderAnimation(shapeView, startBorderWeight, nextBorderWeight, startBorderColor, nextBorderColor));
                    } else if (animatedProp.equals("animateVolume") && mainView instanceof VideoObject) {
                        VideoObject videO = (VideoObject) mainView;
                        float current = videO.volume;
                        float target = ((Number)propValue).floatValue();

                        track = new AnimationTrack(videO, "animateVolume");
                        // Video volume and rate tween from the current field value to the numeric
                        // target; for example, volume 0.2 to 1.0.
                        track.updaters.add(new VolumeAnimation(videO, current, target));
                    } else if (animatedProp.equals("animateRate") && mainView instanceof VideoObject) {
                        VideoObject videO = (VideoObject) mainView;
                        float current = videO.rate;
                        float target = ((Number)propValue).floatValue();

                        track = new AnimationTrack(videO, "animateRate");
                        track.updaters.add(new RateAnimation(videO, current, target));
                    } else if (animatedProp.equals("animateVolume") && mainView instanceof AudioView) {
                        AudioView videO = (AudioView) mainView;
                        float current = videO.volume;
                        float target = ((Number)propValue).floatValue();

                        track = new AnimationTrack(videO, "animateVolume");
                        // AudioView volume and rate use the SizeAnimation and OffsetAnimation
                        // updaters, starting from volume and playbackRate.
                        track.updaters.add(new SizeAnimation(videO, current, target));
                    } else if (animatedProp.equals("animateRate") && mainView instanceof AudioView) {
                        AudioView videO = (AudioView) mainView;
                        float current = videO.playbackRate;
                        float target = ((Number)propValue).floatValue();

                        track = new AnimationTrack(videO, "animateRate");
                        track.updaters.add(new OffsetAnimation(videO, current, target));
                    } else if (animatedProp.equals("animateDefMarker") && mainView instanceof MapWidget) {
                        MapWidget widget = (MapWidget) mainView;
                        String markerId = (String) propValue;
                        // A MapWidget's default marker is not tweened; a MarkerEventRunnable is
                        // queued through the widget's post.
                        widget.post(new MarkerEventRunnable(widget, markerId));
                    } else if (animatedProp.equals("animateMIds") && mainView instanceof ModuleDownloadManager) {
                        ((ModuleDownloadManager)mainView).moduleIds = (ArrayList<String>) propValue;
                    }

                    // Only branches that set a track contribute. Immediate changes never reach the
                    // controller.
                    if (track != null)
                        animationController.addTrack(track);
                }
            } else ErrorReporter.getInstance();
        }

        // With at least one track, the controller gets a spring or a timed animator. With none,
        // the entry is removed from runningAnimations and the 'animate' event for eventId fires at
        // once, with null returned.
        if (animationController.tracks.size() > 0) {
            final AnimateRunnable runnable = new AnimateRunnable(this, animationId, animationController, eventId);

            // A spring is used whenever options contains "springDamping". "springTension" must
            // then be present too, since it is unboxed without a check. AnimateRunnable runs when
            // the spring ends.
            if (options != null && options.containsKey("springDamping")) {
                SpringAnimation animator = animationController.getSpring();
                SpringForce force = animator.getSpring();
                force.setStiffness(((Number)options.get("springTension")).floatValue());
                force.setDampingRatio(((Number)options.get("springDamping")).floatValue());
                animator.addEndListener(new AnimationCallback(runnable));
            } else {
                ValueAnimator animator = animationController.getFallbackAnimator();
                // Duration is given in seconds; for example, 0.35 becomes 350 ms. duration must be
                // non-null on this path.
                animator.setDuration((long) (1000 * duration.floatValue()));

                if (options != null && options.containsKey("bezier")) {
                    // The four numbers are the two cubic Bezier control points x1, y1, x2, y2
                    // passed to PathInterpolatorCompat.
                    ArrayList<Number> nums = (ArrayList) options.get("bezier");
                    animator.setInterpolator(PathInterpolatorCompat.create(nums.get(0).floatValue(), nums.get(1).floatValue(), nums.get(2).floatValue(), nums.get(3).floatValue()));
                }

                // Cancelling removes the animation from runningAnimations. Android's Animator
                // reports onAnimationEnd after onAnimationCancel, so AnimateRunnable also runs for
                // a cancelled animation. The spring path registers no cancel handling here.
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (runningAnimations != null)
                            runningAnimations.remove(animationId);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        runnable.run();
                    }
                });
            }

            // tracks of this animation take over the same tracks of the other running animations
            if (!runningAnimations.isEmpty()) {
                // For each other running controller, any track with the same key
                // (AnimationController.keyOf) on a ShadowLayout target is removed from both tracks
                // and tracksByKey. Tracks on other target types are not compared. The map lock is
                // taken first, then each controller's lock, and iterating values() of a
                // synchronized map requires holding the map lock.
                Set<AnimationTrack> tracks = Collections.unmodifiableSet(animationController.tracks);
                synchronized (runningAnimations) {
                    for (AnimationController controller : runningAnimations.values()) {
                        // The new controller is already in the map, so it is skipped here to keep
                        // its own tracks.
                        if (!animationController.equals(controller)) {
                            for (AnimationTrack track : tracks) {
                                AnimationTrack subTrack;
                                if (track.target instanceof ShadowLayout) {
                                    subTrack = controller.tracksByKey.get(AnimationController.keyOf(track));
                                } else {
                                    subTrack = null;
                                }
                                if (subTrack != null) {
                                    synchronized (controller) {
                                        controller.tracks.remove(subTrack);
                                        if (subTrack.target instanceof ShadowLayout) {
                                            controller.tracksByKey.remove(AnimationController.keyOf(subTrack));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The animator is configured but not started by this method.
            return animationController;
        }
        runningAnimations.remove(animationId);
        // Completion is reported to the script side right away, as an 'animate' event for eventId.
        // No controller is returned in this case.
        String script = "window.core.triggerEvent('" + eventId + "', 'animate')";
        this.evaluateScript(script, null);
        return null;
    }

    /**
     * Runs a named method on a unit. The first branch whose method name and unit type match
     * handles the call. Unknown ids, proxy units and unmatched pairs are ignored. Arguments are
     * positional, so a missing one throws IndexOutOfBoundsException and a wrongly typed one throws
     * ClassCastException.
     */
    public final void invokeMethod(String id, String methodName, ArrayList arguments) {
        Element unit = getUnit(id);
        if (unit == null || unit.isProxy()) {
            return;
        }

        if (methodName.equals("onObjectLoaded") && unit instanceof ObjectLoaderView) {
            ObjectLoaderView loaderView = (ObjectLoaderView) unit;
            String objectId = (String) arguments.get(0);
            String objectType = (String) arguments.get(1);
            // Only the third argument, a map, is passed on to the loader.
            loaderView.onObjectLoaded((Map) arguments.get(2));
        } else if (methodName.equals("startSensor") && unit instanceof BaseSensor) {
            ((BaseSensor) unit).startSensor();
        } else if (methodName.equals("stopSensor") && unit instanceof BaseSensor) {
            ((BaseSensor) unit).stopSensor();
        } else if (methodName.equals("synchronize") && unit instanceof PropertyMapView) {
            PropertyMapView synchronizer = (PropertyMapView) unit;
            String sourceId = (String) arguments.get(0);
            String sourceProperty = (String) arguments.get(1);
            Number progress = (Number) arguments.get(2);
            Boolean animated = (Boolean) arguments.get(3);
            // links is nested as sourceId, then source property, then a list of link maps, each
            // with _id, property and reverse. Progress runs from 0 to 100; a reversed link turns
            // 30 into 70. Each link must carry a non-null "reverse", and targets that are not
            // Syncable are skipped.
            if (synchronizer.links.get(sourceId) != null && ((Map) synchronizer.links.get(sourceId)).get(sourceProperty) != null) {
                for (Map link : (ArrayList<Map>) ((Map) synchronizer.links.get(sourceId)).get(sourceProperty)) {
                    String targetId = (String) link.get("_id");
                    String targetProperty = (String) link.get("property");
                    // Targets are resolved through the synchronizer's own manager, which may be a
                    // different UnitManager from this one.
                    Element target = ((UnitManager) synchronizer.manager).getUnit(targetId);
                    if (target != null && target instanceof Syncable) {
                        float value = progress.floatValue();
                        if ((Boolean) link.get("reverse")) {
                            value = 100.0F - value;
                        }
                        ((Syncable) target).setPropertyValue(targetProperty, value, animated);
                    }
                }
            }
        } else if (methodName.equals("refreshDropTargetUnits") && unit instanceof DraggableView) {
            DraggableView draggableView = (DraggableView) unit;
            ArrayList newTargets = (ArrayList) arguments.get(0);
            // A null list counts as empty, so every current drop target is removed.
            if (newTargets == null) {
                newTargets = new ArrayList<>();
            }
            // Targets are compared both ways. New ones are appended to dropTargets, and each
            // removed one is reset and taken out of droppedUnits and dropTargets before the drop
            // state is refreshed.
            ArrayList removedTargets = ListDiff.difference(draggableView.dropTargets, newTargets);
            ArrayList addedTargets = ListDiff.difference(newTargets, draggableView.dropTargets);
            draggableView.dropTargets.addAll(addedTargets);
            for (String targetId : (ArrayList<String>) removedTargets) {
                draggableView.resetDrop(targetId);
                int index = draggableView.droppedUnits.indexOf(targetId);
                if (index != -1) {
                    draggableView.droppedUnits.remove(index);
                }
                ArrayList<String> dropTargets = draggableView.dropTargets;
                // This is the int overload of remove, so each removed id must still be in
                // dropTargets; indexOf would otherwise give -1 and remove(-1) throws.
                dropTargets.remove(dropTargets.indexOf(targetId));
            }
            draggableView.refreshDropState();
        } else if (methodName.equals("resetDrop") && unit instanceof DraggableView) {
            ((DraggableView) unit).resetDrop((String) arguments.get(0));
        } else if (methodName.equals("layer") && unit instanceof StackLayerView) {
            Boolean defaultAnimated = Boolean.FALSE;
            Boolean animated;
            if (arguments.size() > 2) {
                animated = (Boolean) arguments.get(2);
            } else {
                animated = defaultAnimated;
            }
            StackLayerView layerView = (StackLayerView) unit;
            String layerId = (String) arguments.get(0);
            Number layerIndex = (Number) arguments.get(1);
            // The layer id is stored before the status is sent, so linked units receive the new
            // layer.
            layerView.currentLayer = layerId;
            // Animation defaults to false when the third argument is absent or null. The new layer
            // is reported to the linked units.
            layerView.sendSynchronizationStatus(animated != null ? animated : defaultAnimated, false);
        } else if (methodName.equals("layer") && unit instanceof RecyclerContainer) {
            if (arguments.size() > 2) {
                Boolean animated = (Boolean) arguments.get(2);
            }
            RecyclerContainer container = (RecyclerContainer) unit;
            String layerId = (String) arguments.get(0);
            // For a RecyclerContainer, "layer" refreshes with the index in the second argument;
            // the layer id is not stored.
            container.refresh((Number) arguments.get(1));
        } else if (methodName.equals("reload") && unit instanceof RecyclerContainer) {
            ((RecyclerContainer) unit).reload();
        } else if (methodName.equals("refresh") && unit instanceof RecyclerContainer) {
            ((RecyclerContainer) unit).refresh((Number) arguments.get(0));
        } else if (methodName.equals("scrollToItem") && unit instanceof RecyclerContainer) {
            RecyclerContainer container = (RecyclerContainer) unit;
            Number position = (Number) arguments.get(0);
            Number alignment = (Number) arguments.get(1);
            // The duration is given in seconds; for example, 0.3 becomes 300 ms. Anything under 1
            // ms, such as 0.0004 s, truncates to 0 and jumps straight to the position with no
            // animation.
            Number scrollDuration = ((Number) arguments.get(2)).floatValue() * 1000.0F;
            if (scrollDuration.intValue() == 0) {
                container.recyclerView.scrollToPosition(position.intValue());
            } else {
                container.smoothScroller.setTargetPosition(position.intValue());
                container.smoothScroller.duration = scrollDuration.intValue();
                // Alignment 2 maps to snapPreference 1, alignment 1 maps to 1234, and any other
                // value maps to -1.
                if (alignment.intValue() == 2) {
                    container.smoothScroller.snapPreference = 1;
                } else if (alignment.intValue() == 1) {
                    container.smoothScroller.snapPreference = 1234;
                } else {
                    container.smoothScroller.snapPreference = -1;
                }
                RecyclerView.LayoutManager layoutManager = container.recyclerView.getLayoutManager();
                // The smooth scroll starts only when the RecyclerView has a layout manager;
                // otherwise the scroller is configured but not run.
                if (layoutManager != null) {
                    layoutManager.startSmoothScroll(container.smoothScroller);
                }
            }
        } else if (methodName.equals("addItem") && unit instanceof RecyclerContainer) {
            RecyclerContainer container = (RecyclerContainer) unit;
            String itemId = (String) arguments.get(0);
            String templateId = (String) arguments.get(1);
            Map idMapping = (Map) arguments.get(2);
            Map itemData = (Map) arguments.get(3);
            // The item must already be registered, since it is used without a null check. It is
            // marked as a proxy, so from then on setProperty on it only forwards animatable
            // properties.
            ShadowLayout item = (ShadowLayout) ((UnitManager) container.manager).getUnit(itemId);
            item.setProxy(Boolean.TRUE);
            // idMapping maps each source id to its proxy id, and the reverse map swaps them. For
            // example, {srcA: proxyA} becomes {proxyA: srcA}.
            HashMap reverseMapping = new HashMap<>();
            for (String key : (Set<String>) idMapping.keySet()) {
                reverseMapping.put((String) idMapping.get(key), key);
            }
            item.addProxyMapping(reverseMapping);
            // Every renderer property of each source unit is copied onto its proxy id through
            // setProperty, so the new item starts with the source's current look.
            for (String key : (Set<String>) idMapping.keySet()) {
                String proxyId = (String) idMapping.get(key);
                Element source = ((UnitManager) container.manager).getUnit(key);
                if (source != null) {
                    ArrayList rendererProperties = source.getRendererProperties();
                    if (rendererProperties != null) {
                        for (HashMap rendererProperty : (ArrayList<HashMap>) rendererProperties) {
                            RenderManager manager = container.manager;
                            String property = (String) rendererProperty.get("property");
                            Object value = rendererProperty.get("value");
                            ((UnitManager) manager).setProperty(proxyId, property, value);
                        }
                    }
                }
            }
            container.items.add(item);
        } else if (methodName.equals("removeItem") && unit instanceof RecyclerContainer) {
            RecyclerContainer container = (RecyclerContainer) unit;
            String itemId = (String) arguments.get(0);
            String templateId = (String) arguments.get(1);
            Map idMapping = (Map) arguments.get(2);
            ShadowLayout item = (ShadowLayout) ((UnitManager) container.manager).getUnit(itemId);
            // The reverse mapping is rebuilt the same way as in addItem, so the entries removed
            // match the ones that were added.
            HashMap reverseMapping = new HashMap<>();
            for (String key : (Set<String>) idMapping.keySet()) {
                reverseMapping.put((String) idMapping.get(key), key);
            }
            item.removeProxyMapping(reverseMapping);
            container.items.remove(item);
        } else if (methodName.equals("open") && unit instanceof TouchConsumingView) {
            ShadowLayout popup = (TouchConsumingView) unit;
            String targetId = (String) arguments.get(0);
            // The target is looked up through the popup's manager. If it exists it is shown now;
            // otherwise the popup's proxyId is recorded under the target id.
            Element target = ((UnitManager) popup.manager).getUnit(targetId);
            if (target != null) {
                target.onShow();
            } else {
                // the target is shown once it gets created
                RenderManager manager = popup.manager;
                String popupId = popup.proxyId;
                ((UnitManager) manager).pendingOpens.put(targetId, popupId);
            }
        } else if (methodName.equals("close") && unit instanceof TouchConsumingView) {
            ShadowLayout popup = (TouchConsumingView) unit;
            String targetId = (String) arguments.get(0);
            ((UnitManager) popup.manager).getUnit(targetId).unload();
        } else if (methodName.equals("open") && unit instanceof VideoView) {
            VideoView videoView = (VideoView) unit;
            // Opening is posted to the main thread rather than run on the calling thread.
            MainThreadExecutor.post(new VideoOpener(videoView));
        } else if (methodName.equals("close") && unit instanceof VideoView) {
            ((VideoView) unit).close();
        } else if (methodName.equals("play") && unit instanceof VideoObject) {
            ((VideoObject) unit).play(false);
        } else if (methodName.equals("stop") && unit instanceof VideoObject) {
            VideoObject video = (VideoObject) unit;
            Boolean keepPosition = (Boolean) arguments.get(0);
            // A missing or null keepPosition is treated as false.
            video.stop(false, keepPosition == null ? Boolean.FALSE : keepPosition, Boolean.FALSE);
        } else if (methodName.equals("togglePlayPause") && unit instanceof VideoObject) {
            VideoObject video = (VideoObject) unit;
            FensterVideoView videoView = video.videoView;
            // Does nothing when the player view does not exist; otherwise it stops a playing video
            // or starts a stopped one.
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    Boolean stopArgument = Boolean.FALSE;
                    video.stop(false, stopArgument, stopArgument);
                } else {
                    video.play(false);
                }
            }
        } else if (methodName.equals("rewind") && unit instanceof VideoObject) {
            VideoObject video = (VideoObject) unit;
            // Seconds become milliseconds; for example, 2.5 becomes 2500, and the seek goes 2500
            // ms back from the current position. No clamping is done here.
            int offset = (int) (((Number) arguments.get(0)).floatValue() * 1000.0F);
            FensterVideoView videoView = video.videoView;
            if (videoView != null) {
                videoView.seekTo(videoView.getCurrentPosition() - offset);
            }
        } else if (methodName.equals("forward") && unit instanceof VideoObject) {
            VideoObject video = (VideoObject) unit;
            int offset = (int) (((Number) arguments.get(0)).floatValue() * 1000.0F);
            FensterVideoView videoView = video.videoView;
            if (videoView != null) {
                videoView.seekTo(videoView.getCurrentPosition() + offset);
            }
        } else if (methodName.equals("toggleFullscreen") && unit instanceof VideoObject) {
            // nothing to do
        } else if (methodName.equals("play") && unit instanceof AudioView) {
            ((AudioView) unit).play();
        } else if (methodName.equals("stop") && unit instanceof AudioView) {
            ((AudioView) unit).stop(Boolean.FALSE);
        } else if (methodName.equals("pause") && unit instanceof AudioView) {
            AudioView audio = (AudioView) unit;
            // Only a prepared, playing player is paused, reported as OBJECT_PAUSED and put in
            // state 4. getProperty reports isPlaying only for state 3, so a paused audio reads as
            // not playing.
            if (audio.isPrepared() && audio.mediaPlayer.isPlaying()) {
                audio.mediaPlayer.pause();
                RenderManager manager = audio.manager;
                String script = "window.core.triggerEvent('" + audio.proxyId + "', 'OBJECT_PAUSED')";
                ((UnitManager) manager).evaluateScript(script, null);
                audio.state = 4;
                audio.notifyUnits();
            }
            // The progress timer is cancelled and the syncable's busy flag cleared even when
            // nothing was playing.
            Timer timer = audio.progressTimer;
            if (timer != null) {
                timer.cancel();
                audio.progressTimer = null;
            }
            audio.getSyncable().busy = false;
        } else if (methodName.equals("relaunch") && unit instanceof AudioView) {
            AudioView audio = (AudioView) unit;
            // The stored position resets to startTime in milliseconds; for example, 1.5 s gives
            // 1500. An unprepared player only keeps the position for later.
            audio.positionMs = (int) (audio.startTime * 1000.0F);
            if (audio.isPrepared()) {
                audio.mediaPlayer.seekTo(audio.positionMs);
                if (!audio.mediaPlayer.isPlaying()) {
                    audio.play();
                }
            }
        } else if (methodName.equals("retrieveSource") && unit instanceof AudioView) {
            AudioView audio = (AudioView) unit;
            Map source = (Map) arguments.get(0);
            if (source != null) {
                String path = (String) source.get("data");
                Object external = source.get("external");
                Object local = source.get("local");
                // The cached path is used unless the source is marked external and explicitly not
                // local. For example, external true with local false keeps the given path, while a
                // missing external flag goes through AssetFiles.
                if (external == null || !(Boolean) external || local == null || (Boolean) local) {
                    path = AssetFiles.getCachedPath(path);
                }
                if (path != null) {
                    String currentPath = audio.sourcePath;
                    // A different path replaces a non-null current path: playback stops, the
                    // player is cleared and the unit is shown again to load the new source.
                    if (currentPath != null && !currentPath.equals(path)) {
                        audio.stop(Boolean.FALSE);
                        audio.sourcePath = path;
                        audio.clear();
                        audio.onShow();
                    } else {
                        // A first source is shown only if the unit was already rendered. Setting
                        // the same path again stores it without reloading.
                        Boolean showNow = audio.sourcePath == null && audio.rendered;
                        audio.sourcePath = path;
                        if (showNow) {
                            audio.onShow();
                        }
                    }
                }
            }
        } else if (methodName.equals("play") && unit instanceof TimelineAnimationView) {
            ((TimelineAnimationView) unit).play();
        } else if (methodName.equals("stop") && unit instanceof TimelineAnimationView) {
            Boolean defaultArgument = Boolean.FALSE;
            // The first argument is used when it is a Boolean; otherwise false is used.
            Boolean stopArgument = arguments.size() > 0 && arguments.get(0) instanceof Boolean ? (Boolean) arguments.get(0) : defaultArgument;
            ((TimelineAnimationView) unit).stop(stopArgument);
        } else if (methodName.equals("pause") && unit instanceof TimelineAnimationView) {
            ((TimelineAnimationView) unit).pause(Boolean.TRUE);
        } else if (methodName.equals("relaunch") && unit instanceof TimelineAnimationView) {
            TimelineAnimationView timeline = (TimelineAnimationView) unit;
            // Timing is reset and the animator cancelled before playing, so playback starts over
            // from the beginning.
            timeline.pausedTime = -1L;
            timeline.iteration = 0L;
            timeline.animator.cancel();
            timeline.play();
        } else if (methodName.equals("rewind") && unit instanceof TimelineAnimationView) {
            ((TimelineAnimationView) unit).rewind((Number) arguments.get(0));
        } else if (methodName.equals("forward") && unit instanceof TimelineAnimationView) {
            ((TimelineAnimationView) unit).forward((Number) arguments.get(0));
        } else if (methodName.equals("logView") && unit instanceof PlaceholderObject) {
            String viewName = (String) arguments.get(0);
            if (viewName != null) {
                AnalyticsManager analytics = AnalyticsManager.getInstance();
                HashMap<String, AnalyticsTracker> trackers = analytics.channels;
                // The view name goes to every non-null tracker in the analytics channels map; with
                // no channels nothing is logged.
                if (trackers != null && trackers.size() > 0) {
                    for (String key : analytics.channels.keySet()) {
                        AnalyticsTracker tracker = analytics.channels.get(key);
                        if (tracker != null) {
                            tracker.logView(viewName);
                        }
                    }
                }
            }
        } else if (methodName.equals("logEvent") && unit instanceof PlaceholderObject) {
            String eventName = (String) arguments.get(0);
            String category = (String) arguments.get(1);
            String label = (String) arguments.get(2);
            Map params = (Map) arguments.get(3);
            if (eventName != null && category != null) {
                int categoryIndex;
                // The null checks above are needed because switching on a null String throws
                // NullPointerException.
                switch (category) {
                    case "Application":
                        categoryIndex = 0;
                        break;
                    case "Display":
                        categoryIndex = 1;
                        break;
                    case "User Interaction":
                        categoryIndex = 2;
                        break;
                    case "Action":
                        categoryIndex = 3;
                        break;
                    default:
                        categoryIndex = -1;
                        break;
                }
                // known categories map to 1..4, any other to 5
                int level = categoryIndex != 0 ? categoryIndex != 1 ? categoryIndex != 2 ? categoryIndex != 3 ? 5 : 4 : 3 : 2 : 1;
                AnalyticsManager.getInstance().logEvent(eventName, level, label, params);
            }
        } else if (methodName.equals("changeLocation") && unit instanceof WebWidget) {
            ((WebWidget) unit).loadUrl((String) arguments.get(0));
        } else if (methodName.equals("reload") && unit instanceof WebWidget) {
            WebWidget webWidget = (WebWidget) unit;
            // Reloading loads the widget's current URL again.
            webWidget.loadUrl(webWidget.currentUrl);
        } else if (methodName.equals("sendEvent") && unit instanceof WebWidget) {
            Object defaultArguments = new ArrayList<>();
            // The event name is the first argument and its data the optional second; without data
            // an empty list is sent.
            Object eventArguments = arguments.size() > 1 ? arguments.get(1) : defaultArguments;
            ((WebWidget) unit).sendEvent(eventArguments, (String) arguments.get(0));
        } else if (methodName.equals("sendEvent") && unit instanceof AnimationView) {
            ArrayList eventArguments = new ArrayList<>();
            if (arguments.size() > 1) {
                eventArguments = (ArrayList) arguments.get(1);
            }
            AnimationView player = (AnimationView) unit;
            String eventName = (String) arguments.get(0);
            // Player events are matched by name. Seek, forward, rewind, speed and synchronize
            // events need a first data argument and are ignored without one.
            if (eventName.equals("play")) {
                player.play();
            } else if (eventName.equals("playPause")) {
                if (player.getIsPlaying()) {
                    player.pause(Boolean.TRUE);
                } else {
                    player.play();
                }
            } else if (eventName.equals("pause")) {
                player.pause(Boolean.TRUE);
            } else if (eventName.equals("stop")) {
                // Stopping also fires OBJECT_END for the player on the script side.
                player.stop(Boolean.FALSE);
                RenderManager manager = player.manager;
                String script = "window.core.triggerEvent('" + player.proxyId + "', 'OBJECT_END')";
                ((UnitManager) manager).evaluateScript(script, null);
            } else if (eventName.equals("seek") && eventArguments.size() > 0) {
                player.setFrame(((Number) ((Map) eventArguments.get(0)).get("frame")).intValue());
            } else if (eventName.equals("forward") && eventArguments.size() > 0) {
                Map data = (Map) eventArguments.get(0);
                int currentFrame = player.currentFrame;
                // The forward step is relative to the current frame; for example, frame 25 plus 10
                // gives 35. The frame is not clamped here.
                player.setFrame(((Number) data.get("frame")).intValue() + currentFrame);
            } else if (eventName.equals("rewind") && eventArguments.size() > 0) {
                Map data = (Map) eventArguments.get(0);
                player.setFrame(player.currentFrame - ((Number) data.get("frame")).intValue());
            } else if (eventName.equals("restartFromBeginning") && eventArguments.size() > 0) {
                player.stop(Boolean.FALSE);
                player.play();
            } else if (eventName.equals("__ps_setSnapshotData") && eventArguments.size() > 0) {
                Map data = (Map) eventArguments.get(0);
                Number snapshotFrame = null;
                // The snapshot id may be a number or a numeric string; "12" becomes frame 12, and
                // a non-numeric string throws NumberFormatException.
                if (data.get("id") instanceof Number) {
                    snapshotFrame = (Number) data.get("id");
                } else if (data.get("id") instanceof String) {
                    snapshotFrame = Integer.parseInt((String) data.get("id"));
                }
                if (snapshotFrame != null) {
                    player.setFrame(snapshotFrame.intValue());
                }
            } else if (eventName.equals("setSpeed") && eventArguments.size() > 0) {
                player.setSpeed(((Number) ((Map) eventArguments.get(0)).get("speed")).floatValue());
            } else if (eventName.equals("increaseSpeed") && eventArguments.size() > 0) {
                Map data = (Map) eventArguments.get(0);
                float currentSpeed = player.speed;
                // Speed steps are added to or taken from the current speed; for example, 1.0 plus
                // 0.5 gives 1.5.
                player.setSpeed(((Number) data.get("speed")).floatValue() + currentSpeed);
            } else if (eventName.equals("decreaseSpeed") && eventArguments.size() > 0) {
                Map data = (Map) eventArguments.get(0);
                player.setSpeed(player.speed - ((Number) data.get("speed")).floatValue());
            } else if (eventName.equals("synchronize") && eventArguments.size() > 0) {
                float progress = ((Number) eventArguments.get(0)).floatValue();
                // The second argument picks the mode. "frame" maps 0 to 100 progress onto frames,
                // and "speed" only marks the syncable busy. The list must hold both entries.
                if (eventArguments.get(1).equals("frame")) {
                    player.getSyncable().busy = true;
                    int lastFrame = player.frameCount - 1;
                    int repeatCount = player.repeatCount;
                    int repeatedFrames;
                    if (repeatCount != -1) {
                        // 100 / (repeatCount + 1) is integer division, so 2 repeats give slices of
                        // 33. With 1 repeat and progress 60, floor(60 / 50) = 1 and remainingLoops
                        // = max(0, 1 - 1) = 0.
                        player.remainingLoops = (long) Math.max(0.0, repeatCount - Math.floor(progress / (100 / (repeatCount + 1))));
                        repeatedFrames = player.repeatCount * lastFrame;
                    } else {
                        repeatedFrames = 0;
                    }
                    // Progress spans every pass and wraps into one pass. With 101 frames, 1 repeat
                    // and progress 60: (int)(60 * 200 / 100) = 120, and 120 % 101 = 19. Without
                    // repeats, progress 50 gives frame 50.
                    player.setFrame(Math.min(Math.max(0, (int) (progress * (repeatedFrames + lastFrame) / 100.0F) % (lastFrame + 1)), lastFrame));
                } else if (eventArguments.get(1).equals("speed")) {
                    player.getSyncable().busy = true;
                }
            }
        } else if (methodName.equals("sendEvent") && unit instanceof InputView) {
            ArrayList defaultArguments = new ArrayList<>();
            // When given, the second argument must be an ArrayList; without it an empty list is
            // sent.
            ArrayList eventArguments = arguments.size() > 1 ? (ArrayList) arguments.get(1) : defaultArguments;
            ((InputView) unit).sendEvent(eventArguments, (String) arguments.get(0));
        } else if (methodName.equals("capturePhoto") && unit instanceof CameraCaptureView) {
            ((CameraCaptureView) unit).capturePhoto();
        } else if (methodName.equals("capturePhoto") && unit instanceof ScreenshotCapture) {
            ((ScreenshotCapture) unit).capture();
        } else if (methodName.equals("capture") && unit instanceof ScreenshotCapture) {
            ScreenshotCapture snapshotView = (ScreenshotCapture) unit;
            SnapshotTask task = new SnapshotTask(snapshotView);
            // Capture runs at once on the main thread; from any other thread it is posted to the
            // main looper inside a MainThreadTask.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                task.run();
            } else {
                new Handler(Looper.getMainLooper()).post(new MainThreadTask(task));
            }
        } else if (methodName.equals("initProcess") && unit instanceof ScreenshotCapture) {
            // nothing to do
        } else if (methodName.equals("sendEvent") && unit instanceof BleSensor) {
            Map defaultData = new HashMap<>();
            // Without a second argument the event is sent with an empty data map.
            Map eventData = arguments.size() > 1 ? (Map) arguments.get(1) : defaultData;
            ((BleSensor) unit).sendEvent((String) arguments.get(0), eventData);
        } else if (methodName.equals("sendData") && unit instanceof BleSensor) {
            BleSensor bleSensor = (BleSensor) unit;
            String characteristicId = (String) arguments.get(0);
            // The characteristic id is the first argument and the payload the second.
            bleSensor.sendData(arguments.get(1), characteristicId);
        } else if (methodName.equals("download") && unit instanceof ModuleDownloadManager) {
            ((ModuleDownloadManager) unit).download();
        } else if (methodName.equals("cancel") && unit instanceof ModuleDownloadManager) {
            ModuleDownloadManager downloadManager = (ModuleDownloadManager) unit;
            downloadManager.getLoader();
            ArrayList<String> moduleIds = downloadManager.moduleIds;
            // The module ids current at the time of the call are handed to a ModuleRemoveTask run
            // through MainThreadExecutor.
            MainThreadExecutor.execute(new ModuleRemoveTask(moduleIds));
        } else if (methodName.equals("delete") && unit instanceof ModuleDownloadManager) {
            ((ModuleDownloadManager) unit).delete();
        } else if (methodName.equals("onSchemaUpdated") && unit instanceof DataProviderBinding) {
            ((DataProviderBinding) unit).onSchemaUpdated(arguments.get(0));
        } else if (methodName.equals("refresh") && unit instanceof DataProviderBinding) {
            ((DataProviderBinding) unit).refresh((Boolean) arguments.get(0));
        } else if (methodName.equals("manageSubscriptions") && unit instanceof PurchaseView) {
            // manageSubscriptions, vibrate and showNotification are static calls; the unit only
            // has to be of the matching type to select the branch.
            PurchaseView.manageSubscriptions();
        } else if (methodName.equals("buy") && unit instanceof PurchaseView) {
            ((PurchaseView) unit).buy();
        } else if (methodName.equals("restore") && unit instanceof PurchaseView) {
            ((PurchaseView) unit).restore();
        } else if (methodName.equals("unitChangeProperties") && unit instanceof ModuleLoaderView) {
            ((ModuleLoaderView) unit).onUnitChangeProperties((String) arguments.get(0), (Boolean) arguments.get(1));
        } else if (methodName.equals("vibrate") && unit instanceof Vibration) {
            Vibration.vibrate((String) arguments.get(0));
        } else if (methodName.equals("log") && unit instanceof NotificationHelper) {
            NotificationHelper.showNotification((Map) arguments.get(0));
        } else if (methodName.equals("sendSynchronizationStatus") && unit instanceof Syncable) {
            ((Syncable) unit).sendSynchronizationStatus((Boolean) arguments.get(0), (Boolean) arguments.get(1));
        }
    }

    /**
     * Creates, binds and registers a unit when none exists for id and properties are given, and
     * returns the bind result. A unit that exists but has no data is bound again instead, and null
     * is returned then, as it is when the unit already has data or properties is null.
     */
    public final ActionResult createUnit(final String id, Map properties) {
        Element targetUnit = getUnit(id);
        if (targetUnit == null && properties != null) {
            // A single factory is created on first use and kept in a static field for all later
            // calls.
            if (ElementFactory.instance == null) {
                ElementFactory.instance = new ElementFactory();
            }
            ElementFactory factory = ElementFactory.instance;
            // stype must be non-null for every id other than the reserved ones below, since equals
            // is called on it. type is read only after all of the stype checks fail, and must be
            // non-null then.
            String type = (String)properties.get("type");
            String stype = (String)properties.get("stype");

            // These reserved ids pick their factory type by id alone, ignoring stype and type.
            if (id.equals("synchroListener")) {
                targetUnit = factory.obtain(this.activity, "SynchroListener");
            } else if (id.equals("analyticsListener")) {
                targetUnit = factory.obtain(this.activity, "AnalyticsListener");
            } else if (id.equals("accelerometerDetector")) {
                targetUnit = factory.obtain(this.activity, "AccelerometerDetector");
            } else if (id.equals("blowDetector")) {
                targetUnit = factory.obtain(this.activity, "BlowDetector");
            } else if (id.equals("locationDetector")) {
                targetUnit = factory.obtain(this.activity, "LocationDetector");
            } else if (id.equals("motionDetector")) {
                targetUnit = factory.obtain(this.activity, "MotionDetector");
            } else if (id.equals("networkDetector")) {
                targetUnit = factory.obtain(this.activity, "NetworkDetector");
            } else if (id.equals("beaconDetector")) {
                targetUnit = factory.obtain(this.activity, "BeaconDetector");
            } else if (id.equals("bleDetector")) {
                targetUnit = factory.obtain(this.activity, "BLEDetector");
            } else if (id.equals("cameraDetector")) {
                targetUnit = factory.obtain(this.activity, "CameraDetector");
            } else if (id.equals("moduleListener")) {
                targetUnit = factory.obtain(this.activity, "ModuleListener");
            } else if (id.equals("projectListener")) {
                targetUnit = factory.obtain(this.activity, "ProjectListener");
            } else if (id.equals("idleListener")) {
                targetUnit = factory.obtain(this.activity, "IdleListener");
            } else if (id.equals("localResourcesListener")) {
                targetUnit = factory.obtain(this.activity, "LocalResourcesListener");
            } else if (id.equals("logListener")) {
                targetUnit = factory.obtain(this.activity, "LogListener");
            } else
            if (stype.equals("audio")) {
                targetUnit = factory.obtain(this.activity, "Audio");
            } else if (stype.equals("image")) {
                targetUnit = factory.obtain(this.activity, "Image");
            } else if (stype.equals("video")) {
                targetUnit = factory.obtain(this.activity, "FullVideo");
            } else if (stype.equals("videoplayer")) {
                targetUnit = factory.obtain(this.activity, "Video");
            } else if (stype.equals("camera")) {
                targetUnit = factory.obtain(this.activity, "Camera");
            } else if (stype.equals("screenshot")) {
                targetUnit = factory.obtain(this.activity, "Screenshot");
            } else if (stype.equals("sequence")) {
                targetUnit = factory.obtain(this.activity, "Sequence");
            } else if (stype.equals("timer")) {
                targetUnit = factory.obtain(this.activity, "Timer");
            } else if (stype.equals("html")) {
                Object objProperties = properties.get("properties");
                String mainUrlRaw = (String) properties.get("mainUrl");

                // A ".pdf" URL wins over a chat file, and the check ignores case, so "Guide.PDF"
                // gives a PDF unit. Anything else falls back to HTML.
                if (mainUrlRaw != null && mainUrlRaw.toLowerCase().endsWith(".pdf"))
                    targetUnit = factory.obtain(this.activity, "PDF");
                else if (objProperties instanceof Map && ((Map)objProperties).get("qichatFileName") != null) {
                    targetUnit = factory.obtain(this.activity, "PepperChat");
                }

                if (targetUnit == null) {
                    targetUnit = factory.obtain(this.activity, "HTML");
                }
            } else if (stype.equals("bodymovin")) {
                targetUnit = factory.obtain(this.activity, "bodymovin");
            } else if (stype.equals("object3d")) {
                targetUnit = factory.obtain(this.activity, "object3d");
            } else if (stype.equals("qrReader")) {
                targetUnit = factory.obtain(this.activity, "qrReader");
            } else if (stype.equals("search")) {
                targetUnit = factory.obtain(this.activity, "search");
            } else if (stype.equals("input")) {
                targetUnit = factory.obtain(this.activity, "input");
            } else if (stype.equals("Text")) {
                targetUnit = factory.obtain(this.activity, "Text");
            } else if (stype.equals("layerstack") || stype.equals("button") || stype.equals("group") || stype.equals("statestack")) {
                targetUnit = factory.obtain(this.activity, "LayerStack");
            } else if (stype.equals("flexbox") || stype.equals("list")) {
                targetUnit = factory.obtain(this.activity, "Layout");
            } else if (stype.equals("collection")) {
                targetUnit = factory.obtain(this.activity, "Collection");
            } else if (stype.equals("popup") || stype.equals("popupss")) {
                targetUnit = factory.obtain(this.activity, "Popup");
            } else if (stype.equals("popUpRootStateStack")) {
                targetUnit = factory.obtain(this.activity, "PopupRootStateStack");
            } else if (stype.equals("dragdrop")) {
                targetUnit = factory.obtain(this.activity, "DragNDrop");
            } else if (stype.equals("graphicWorld")) {
                targetUnit = factory.obtain(this.activity, "GraphicWorld");
            } else if (stype.equals("statestack")) {
                targetUnit = factory.obtain(this.activity, "GraphicWorld");
            } else if (stype.equals("imagehd")) {
                targetUnit = factory.obtain(this.activity, "Mapbox");
            } else if (stype.equals("group")) {
                targetUnit = factory.obtain(this.activity, "GraphicWorld");
            } else if (stype.equals("scrollable")) {
                // A missing or non-numeric scrollFlags is caught and leaves the flags at 0.
                int aScrollFlags = 0;
                try {
                    aScrollFlags = ((Number)properties.get("scrollFlags")).intValue();
                } catch (Exception ignored) {

                }

                // flag 1 scrolls horizontally, flag 2 vertically
                if ((aScrollFlags & 1) != 0 && (aScrollFlags & 2) != 0) {
                    targetUnit = factory.obtain(this.activity, "GraphicWorld");
                } else if ((aScrollFlags & 1) != 0) {
                    targetUnit = factory.obtain(this.activity, "HScroll");
                } else if ((aScrollFlags & 2) != 0) {
                    targetUnit = factory.obtain(this.activity, "VScroll");
                }  else {
                    targetUnit = factory.obtain(this.activity, "HVScroll");
                }
            } else if (stype.equals("zoomable")) {
                targetUnit = factory.obtain(this.activity, "Zoomable");
            } else if (stype.equals("gallery")) {
                // direction must be numeric. 1 selects a vertical gallery, and any other value
                // selects a horizontal one.
                if (((Number)properties.get("direction")).intValue() != 1)
                    targetUnit = factory.obtain(this.activity, "HGallery");
                else
                    targetUnit = factory.obtain(this.activity, "VGallery");
            } else if (stype.equals("TMWorld")) {
                targetUnit = factory.obtain(this.activity, "World");
            } else if (stype.equals("module")) {
                targetUnit = factory.obtain(this.activity, "Module");
            } else if (stype.equals("inapppurchase")) {
                targetUnit = factory.obtain(this.activity, "InAppPurchase");
            } else if (stype.equals("recognizer")) {
                targetUnit = factory.obtain(this.activity, "Recognizer");
            } else if (type.equals("primitive")) {
                targetUnit = factory.obtain(this.activity, "Primitive");
            } else if (type.equals("dataProvider")) {
                targetUnit = factory.obtain(this.activity, "DataProvider");
            } else if (type.equals("root")) {
                targetUnit = factory.obtain(this.activity, "RootUnit");
            } else if (stype.equals("motionsensor")) {
                targetUnit = factory.obtain(this.activity, "MotionSensor");
            } else if (stype.equals("compasssensor")) {
                targetUnit = factory.obtain(this.activity, "CompassSensor");
            } else if (stype.equals("locationsensor")) {
                targetUnit = factory.obtain(this.activity, "LocationSensor");
            } else if (stype.equals("blowsensor")) {
                targetUnit = factory.obtain(this.activity, "BlowSensor");
            } else if (stype.equals("shakesensor")) {
                targetUnit = factory.obtain(this.activity, "ShakeSensor");
            } else if (stype.equals("beaconsensor")) {
                targetUnit = factory.obtain(this.activity, "BeaconSensor");
            } else if (stype.equals("blesensor")) {
                targetUnit = factory.obtain(this.activity, "BLESensor");
            } else targetUnit = factory.obtain(this.activity, "Unit");

            // The unit is bound before it is stored in units. getUnit(id) therefore returns null
            // during bind unless bind registers the unit itself.
            ActionResult result = targetUnit.bind(this, id, properties);

            // If an entry for id appeared during bind, that entry is kept rather than overwritten.
            if (!units.containsKey(id)) {
                units.put(id, targetUnit);
            }

            // A pending open is used up here. The unit is shown if the requesting popup contains
            // it, and also when that popup is no longer registered.
            if (pendingOpens.containsKey(id)) {
                String neutralId = pendingOpens.get(id);
                pendingOpens.remove(id);

                final Element container = getUnit(neutralId);

                if (container != null) {
                    if (container.containsChild(targetUnit)) {
                        targetUnit.onShow();
                    }
                } else targetUnit.onShow();
            }

            return result;
        } else if (targetUnit != null && targetUnit.getData() == null) {
            // The bind result is discarded, so the caller gets null for a rebind.
            targetUnit.bind(this, id, properties);
        }

        return null;
    }

    /**
     * Reads a property by turning its name into "get" plus the capitalized name, and matching that
     * with the unit type. Unknown ids and unmatched pairs give null. The property name must be
     * non-empty.
     */
    public final Object getProperty(String id, String property) {
        Object out = null;
        Element targetUnit = getUnit(id);
        if (targetUnit != null) {
            String getUnit = "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);

            if (getUnit.equals("getUserInteraction") && targetUnit instanceof ShadowLayout) {
                out = ((ShadowLayout)targetUnit).getUserInteraction();
            } else if (getUnit.equals("getPosition") && targetUnit instanceof VideoObject) {
                out = ((VideoObject)targetUnit).getPosition();
            } else if (getUnit.equals("getPosition") && targetUnit instanceof AudioView) {
                // The stored position is the fallback, and a prepared player's live position
                // replaces it. An exception keeps the fallback. Milliseconds become seconds; for
                // example, 1500 gives 1.5.
                int runTime = ((AudioView)targetUnit).positionMs;

                try {
                    if (((AudioView)targetUnit).isPrepared()) {
                        runTime = ((AudioView)targetUnit).mediaPlayer.getCurrentPosition();
                    }
                } catch (Exception e) {
                    ErrorReporter.getInstance();
                }

                out = runTime / 1000.f;
            } else if (getUnit.equals("getDuration") && targetUnit instanceof AudioView) {
                // Returns -1 when the player is not prepared or the query fails; otherwise the
                // duration in seconds.
                float runTime = -1.f;

                try {
                    if (((AudioView)targetUnit).isPrepared()) {
                        runTime = ((AudioView)targetUnit).mediaPlayer.getDuration() / 1000.f;
                    }
                } catch (Exception e) {
                    ErrorReporter.getInstance();
                }

                out = runTime;
            } else if (getUnit.equals("getIsPlaying") && targetUnit instanceof AudioView) {
                // True only for state 3; any other state, including the paused state 4, reads as
                // false.
                out = ((AudioView)targetUnit).state == 3;
            } else if (getUnit.equals("getIsPlaying") && targetUnit instanceof TimelineAnimationView) {
                out = ((TimelineAnimationView)targetUnit).getIsPlaying();
            } else if (getUnit.equals("getFrame") && targetUnit instanceof FrameSequenceView) {
                out = ((FrameSequenceView)targetUnit).getFrame();
            } else if (getUnit.equals("getTime") && targetUnit instanceof TimeBasedView) {
                out = ((TimeBasedView)targetUnit).getTime();
            } else if (getUnit.equals("getInputValue") && targetUnit instanceof InputView) {
                out = ((InputView)targetUnit).getInputValue();
            } else if (getUnit.equals("getValidationState") && targetUnit instanceof InputView) {
                out = ((InputView)targetUnit).getValidationState();
            } else if (getUnit.equals("getCoordinate") && targetUnit instanceof LocationMarkers) {
                LocationMarkers locationSensorController = ((LocationMarkers)targetUnit);

                Map<String, Object> obj = null;

                // Returns null before the first location fix; afterwards it returns a map with
                // "lat" and "lng".
                if (locationSensorController.lastLocation != null) {
                    obj = new HashMap<>();
                    obj.put("lat", locationSensorController.lastLocation.getLatitude());
                    obj.put("lng", locationSensorController.lastLocation.getLongitude());
                }

                out = obj;
            } else if (getUnit.equals("getZoom") && targetUnit instanceof ZoomMapView) {
                out = ((ZoomMapView)targetUnit).getZoom();
            } else if (getUnit.equals("getTriggeredMarkers") && targetUnit instanceof ZoomMapView) {
                out = ((ZoomMapView)targetUnit).getTriggeredMarkers();
            } else {
                try {
                    ErrorReporter.getInstance();
                } catch (Exception ignored) {
                }
            }
        }

        return out;
    }

    /**
     * Writes a property by turning its name into "set" plus the capitalized name, and matching
     * that with the unit type; the first match wins. Unknown ids and unmatched pairs are ignored.
     * Proxy units take a separate path and return early.
     */
    public final void setProperty(String id, String property, Object value) {
        Element targetUnit = getUnit(id);

        if (targetUnit != null) {
            String setUnit = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);

            // A proxy unit accepts only the listed animatable properties, which are forwarded
            // through setProxyProperty. Every other property is dropped, and the type branches
            // below are not reached.
            if (targetUnit.isProxy()) {
                Boolean animatable = property.equals("transform") ||
                        property.equals("background") ||
                        property.equals("border") ||
                        property.equals("shadow") ||
                        property.equals("cornerRadius") ||
                        property.equals("hidden") ||
                        property.equals("opacity");

                if (animatable)
                    targetUnit.setProxyProperty(value, property);
                return;
            } else
            if (setUnit.equals("setBackground") && targetUnit instanceof ShadowLayout) {
                ShadowLayout layout = (ShadowLayout) targetUnit;
                layout.setBackground((Map<String, Object>) value);
                // The view is invalidated after the background changes so it redraws.
                layout.invalidate();
            } else if (setUnit.equals("setCornerRadius") && targetUnit instanceof ShadowLayout) {
                ((ShadowLayout)targetUnit).setCornerRadius(((Number)value).intValue());
            } else if (setUnit.equals("setRadius") && targetUnit instanceof ShadowLayout) {
                ((ShadowLayout)targetUnit).setRadius((ArrayList<Number>)value);
            } else if (setUnit.equals("setShadow") && targetUnit instanceof ShadowLayout) {
                ((ShadowLayout)targetUnit).setShadow((ArrayList<Map<String, Object>>)value);
                ((ShadowLayout)targetUnit).invalidate();
            } else if (setUnit.equals("setHidden") && targetUnit instanceof ShadowLayout) {
                ((ShadowLayout)targetUnit).setHidden((Boolean)value);
            } else if (setUnit.equals("setMarkers") && targetUnit instanceof ShadowLayout) {
                ((ShadowLayout)targetUnit).setMarkers((Map<String, Object>) value);
            } else if (setUnit.equals("setOpacity") && targetUnit instanceof ShadowLayout) {
                try {
                    // A string opacity is parsed first, so "0.5" becomes 0.5. An unparsable string
                    // is logged and the old opacity kept.
                    if (value instanceof String)
                        value = Float.valueOf((String)value);
                    ((ShadowLayout) targetUnit).setOpacity((Number) value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (setUnit.equals("setTransform") && targetUnit instanceof ShadowLayout) {
                ((ShadowLayout)targetUnit).setTransform((Map<String, Object>) value);
            } else if (setUnit.equals("setUserInteraction") && targetUnit instanceof ShadowLayout) {
                ((ShadowLayout)targetUnit).setUserInteraction((Boolean)value);
            } else if (setUnit.equals("setAnchorPoint") && targetUnit instanceof ShadowLayout) {
                ((ShadowLayout)targetUnit).setAnchorPoint((ArrayList<Number>) value);
            } else if (setUnit.equals("setMuted") && targetUnit instanceof ShadowLayout) {
                ((ShadowLayout)targetUnit).setMuted((Boolean)value);
            } else if (setUnit.equals("setZindex") && targetUnit instanceof ShadowLayout) {
                Number zindex = (Number) value;
                // A null zindex leaves the current value unchanged.
                if (zindex != null)
                    ((ShadowLayout)targetUnit).zindex = zindex.intValue();
            } else if (setUnit.equals("setIncludeInLayout") && targetUnit instanceof ShadowLayout) {
                ((ShadowLayout)targetUnit).setIncludeInLayout((Boolean)value);
            } else if (setUnit.equals("setVisible") && targetUnit instanceof ShadowLayout) {
                ((ShadowLayout)targetUnit).setVisible((Boolean)value);
            } else if (setUnit.equals("setHidden") && targetUnit instanceof BaseWidget) {
                // The hidden flag is assigned inside the condition. A visible, unrendered widget
                // is shown, and a hidden, rendered one is unloaded. For example, false with
                // rendered false calls onShow; in other combinations nothing further happens.
                // value must be non-null.
                if (!(((BaseWidget) targetUnit).hidden = (Boolean)value) && !((BaseWidget) targetUnit).rendered)
                    ((BaseWidget) targetUnit).onShow();
                else if (((BaseWidget) targetUnit).hidden && ((BaseWidget) targetUnit).rendered)
                    ((BaseWidget) targetUnit).unload();
            } else if (setUnit.equals("setMarkers") && targetUnit instanceof BaseWidget) {
                ((BaseWidget)targetUnit).setMarkers((Map<String, Object>) value);
            } else if (setUnit.equals("setMuted") && targetUnit instanceof BaseWidget) {
                ((BaseWidget)targetUnit).setMuted((Boolean)value);
            } else if (setUnit.equals("setSource") && targetUnit instanceof RichTextView) {
                ((RichTextView)targetUnit).setSource((Map<String, Object>)value);
            } else if (setUnit.equals("setMainUrl") && targetUnit instanceof WebWidget) {
                ((WebWidget)targetUnit).setMainUrl((String) value);
            } else if (setUnit.equals("setIsOnline") && targetUnit instanceof WebWidget) {
                ((WebWidget)targetUnit).setIsOnline((Boolean)value);
            } else if (setUnit.equals("setIsZoom") && targetUnit instanceof WebWidget) {
                ((WebWidget)targetUnit).setIsZoom((Boolean)value);
            } else if (setUnit.equals("setIsScroll") && targetUnit instanceof WebWidget) {
                ((WebWidget)targetUnit).setIsScroll((Boolean)value);
            } else if (setUnit.equals("setCustomUA") && targetUnit instanceof WebWidget) {
                ((WebWidget)targetUnit).setCustomUA((String)value);
            } else if (setUnit.equals("setContentSize") && targetUnit instanceof SnapScrollLayout) {
                ((SnapScrollLayout)targetUnit).setContentSize((ArrayList<Number>) value);
            } else if (setUnit.equals("setDefaultContentOffset") && targetUnit instanceof SnapScrollLayout) {
                ((SnapScrollLayout)targetUnit).setDefaultContentOffset((ArrayList<Number>) value);
            } else if (setUnit.equals("setScrollFlags") && targetUnit instanceof SnapScrollLayout) {
                ((SnapScrollLayout)targetUnit).setScrollFlags(((Number)value).intValue());
            } else if (setUnit.equals("setIsUserScroll") && targetUnit instanceof SnapScrollLayout) {
                ((SnapScrollLayout)targetUnit).setIsUserScroll((Boolean)value);
            } else if (setUnit.equals("setSnapMarkers") && targetUnit instanceof SnapScrollLayout) {
                ((SnapScrollLayout)targetUnit).setSnapMarkers((Map<String, Object>) value);
            } else if (setUnit.equals("setIsUserScroll") && targetUnit instanceof ZoomMapView) {
                ((ZoomMapView)targetUnit).setIsUserScroll((Boolean)value);
            } else if (setUnit.equals("setIsUserZoom") && targetUnit instanceof ZoomMapView) {
                ((ZoomMapView)targetUnit).setIsUserZoom((Boolean)value);
            } else if (setUnit.equals("setZoomFocusPoint") && targetUnit instanceof ZoomMapView) {
                ((ZoomMapView)targetUnit).setZoomFocusPoint((ArrayList<Number>) value);
            } else if (setUnit.equals("setMinZoom") && targetUnit instanceof ZoomMapView) {
                ((ZoomMapView)targetUnit).setMinZoom((Number) value);
            } else if (setUnit.equals("setMaxZoom") && targetUnit instanceof ZoomMapView) {
                ((ZoomMapView)targetUnit).setMaxZoom((Number) value);
            } else if (setUnit.equals("setDefMarker") && targetUnit instanceof ZoomMapView) {
                ((ZoomMapView)targetUnit).setDefMarker(((String) value));
            } else if (setUnit.equals("setExcludes") && targetUnit instanceof ZoomMapView) {
                ((ZoomMapView)targetUnit).setExcludes(((ArrayList<String>) value));
            } else if (setUnit.equals("setContentSize") && targetUnit instanceof ZoomMapView) {
                ((ZoomMapView)targetUnit).setContentSize(((ArrayList<Number>) value));
            } else if (setUnit.equals("setIsUserScroll") && targetUnit instanceof StackPagerView) {
                ((StackPagerView)targetUnit).setIsUserScroll((Boolean)value);
            } else if (setUnit.equals("setDefaultIndex") && targetUnit instanceof StackPagerView) {
                ((StackPagerView)targetUnit).setDefaultIndex((Number) value);
            } else if (setUnit.equals("setIsUserScroll") && targetUnit instanceof RecyclerContainer) {
                ((RecyclerContainer)targetUnit).setIsUserScroll((Boolean)value);
            } else if (setUnit.equals("setBorder") && targetUnit instanceof ShapeView) {
                ((ShapeView)targetUnit).setBorder((Map<String, Object>) value);
            } else if (setUnit.equals("setShapeBounds") && targetUnit instanceof ShapeView) {
                ((ShapeView)targetUnit).setShapeBounds((Map<String, Object>) value);
            } else if (setUnit.equals("setBorder") && targetUnit instanceof ImageCropView) {
                ((ImageCropView)targetUnit).setBorder((Map<String, Object>) value);
            } else if (setUnit.equals("setCrop") && targetUnit instanceof ImageCropView) {
                ((ImageCropView)targetUnit).setCrop((Map<String, Object>) value);
            } else if (setUnit.equals("setCroppingPath") && targetUnit instanceof ImageCropView) {
                ((ImageCropView)targetUnit).setCroppingPath((Map<String, Object>) value);
            } else if (setUnit.equals("setSource") && targetUnit instanceof ImageCropView) {
                ((ImageCropView)targetUnit).setSource((Map<String, Object>) value);
            } else if (setUnit.equals("setSource") && targetUnit instanceof VideoView) {
                String path = VideoObject.extractSource((Map<String, Object>) value);
                // The extracted path must be non-null, and it is stored only when it differs from
                // the current one.
                if (!path.equals(((VideoView)targetUnit).resourcesPath))
                    ((VideoView)targetUnit).resourcesPath = path;
            } else if (setUnit.equals("setSource") && targetUnit instanceof VideoObject) {
                ((VideoObject)targetUnit).setSource((Map<String, Object>) value);
            } else if (setUnit.equals("setVolume") && targetUnit instanceof VideoObject) {
                ((VideoObject)targetUnit).setVolume((Number)value);
            } else if (setUnit.equals("setMaxVolume") && targetUnit instanceof VideoObject) {
                ((VideoObject)targetUnit).setMaxVolume((Number)value);
            } else if (setUnit.equals("setMinVolume") && targetUnit instanceof VideoObject) {
                ((VideoObject)targetUnit).setMinVolume((Number)value);
            } else if (setUnit.equals("setRate") && targetUnit instanceof VideoObject) {
                ((VideoObject)targetUnit).setRate((Number)value);
            } else if (setUnit.equals("setMaxRate") && targetUnit instanceof VideoObject) {
                ((VideoObject)targetUnit).setMaxRate((Number)value);
            } else if (setUnit.equals("setMinRate") && targetUnit instanceof VideoObject) {
                ((VideoObject)targetUnit).setMinRate((Number)value);
            } else if (setUnit.equals("setPosition") && targetUnit instanceof VideoObject) {
                ((VideoObject)targetUnit).setPosition((Number)value);
            } else if (setUnit.equals("setPosition") && targetUnit instanceof CameraCaptureView) {
                ((CameraCaptureView)targetUnit).setPosition((String)value);
            } else if (setUnit.equals("setPreferredType") && targetUnit instanceof CameraCaptureView) {
                ((CameraCaptureView)targetUnit).setPreferredType((String)value);
            } else if (setUnit.equals("setPreviewTargets") && targetUnit instanceof CameraCaptureView) {
                ((CameraCaptureView)targetUnit).setPreviewTargets((ArrayList<String>)value);
            } else if (setUnit.equals("setTarget") && targetUnit instanceof ScreenshotCapture) {
                ((ScreenshotCapture)targetUnit).viewId = (String)value;
            } else if (setUnit.equals("setIsLoop") && targetUnit instanceof AudioView) {
                Boolean looping = ((Boolean)value);

                // A null loop flag is stored as false.
                if (looping == null)
                    looping = false;

                ((AudioView)targetUnit).looping = looping;
            } else if (setUnit.equals("setVolume") && targetUnit instanceof AudioView) {
                ((AudioView)targetUnit).setVolume((Number)value);
            } else if (setUnit.equals("setMaxVolume") && targetUnit instanceof AudioView) {
                ((AudioView)targetUnit).maxVolume = ((Number)value).floatValue();
            } else if (setUnit.equals("setMinVolume") && targetUnit instanceof AudioView) {
                ((AudioView)targetUnit).minVolume = ((Number)value).floatValue();
            } else if (setUnit.equals("setRate") && targetUnit instanceof AudioView) {
                ((AudioView)targetUnit).setPlaybackRate((Number)value);
            } else if (setUnit.equals("setMaxRate") && targetUnit instanceof AudioView) {
                ((AudioView)targetUnit).maxRate = ((Number)value).floatValue();
            } else if (setUnit.equals("setMinRate") && targetUnit instanceof AudioView) {
                ((AudioView)targetUnit).minRate = ((Number)value).floatValue();
            } else if (setUnit.equals("setPosition") && targetUnit instanceof AudioView) {
                ((AudioView)targetUnit).seek((Number)value);
            } else if (setUnit.equals("setRepeatCount") && targetUnit instanceof TimelineAnimationView) {
                ((TimelineAnimationView)targetUnit).setRepeatCount((Number)value);
            } else if (setUnit.equals("setDuration") && targetUnit instanceof TimelineAnimationView) {
                ((TimelineAnimationView)targetUnit).setDuration((Number)value);
            } else if (setUnit.equals("setIsAutoPlay") && targetUnit instanceof TimelineAnimationView) {
                ((TimelineAnimationView)targetUnit).setIsAutoPlay((Boolean)value);
            } else if (setUnit.equals("setAutoStart") && targetUnit instanceof FrameSequenceView) {
                ((FrameSequenceView)targetUnit).setAutoStart(value);
            } else if (setUnit.equals("setFrame") && targetUnit instanceof FrameSequenceView) {
                ((FrameSequenceView)targetUnit).setFrame((Number)value);
            } else if (setUnit.equals("setResourceData") && targetUnit instanceof FrameSequenceView) {
                ((FrameSequenceView)targetUnit).setResourceData((Map<String, Object>)value);
            } else if (setUnit.equals("setTime") && targetUnit instanceof TimeBasedView) {
                ((TimeBasedView)targetUnit).setTime((Number)value);
            } else if (setUnit.equals("setDefMarker") && targetUnit instanceof MapWidget) {
                ((MapWidget)targetUnit).setDefMarker((String)value);
            } else if (setUnit.equals("setMinZoom") && targetUnit instanceof MapWidget) {
                ((MapWidget)targetUnit).setMinZoom(value);
            } else if (setUnit.equals("setMaxZoom") && targetUnit instanceof MapWidget) {
                ((MapWidget)targetUnit).setMaxZoom(value);
            } else if (setUnit.equals("setBounds") && targetUnit instanceof MapWidget) {
                ((MapWidget)targetUnit).setBounds((String)value);
            } else if (setUnit.equals("setLinks") && targetUnit instanceof PropertyMapView) {
                ((PropertyMapView)targetUnit).links = (Map)value;
            } else if (setUnit.equals("setObjectsReverse") && targetUnit instanceof PropertyMapView) {
                ((PropertyMapView)targetUnit).reverseObjects = (Map)value;
            } else if (setUnit.equals("setObjects") && targetUnit instanceof ObjectState) {
                ((ObjectState)targetUnit).objects = (Map)value;
            } else if (setUnit.equals("setObjects") && targetUnit instanceof MediaRegistry) {
                final MediaRegistry registry = ((MediaRegistry)targetUnit);
                final ArrayList storeRef = (ArrayList)value;
                // The registry and the new object list are handed to an UnusedAssetCleaner run
                // through MainThreadExecutor.
                MainThreadExecutor.execute(new UnusedAssetCleaner(registry, storeRef));
            } else if (setUnit.equals("setDelegates") && targetUnit instanceof BaseSensor) {
                ((BaseSensor)targetUnit).setChannelFilters((Map)value);
            } else if (setUnit.equals("setSFlags") && targetUnit instanceof SensorTrigger) {
                ((SensorTrigger)targetUnit).axisMask = ((Number)value).intValue();
            } else if (setUnit.equals("setDuration") && targetUnit instanceof ShakeTimer) {
                ((ShakeTimer)targetUnit).period = (long) (((Number)value).floatValue() * 1000.0f);
            } else if (setUnit.equals("setIsVelocity") && targetUnit instanceof ShakeTimer) {
                ((Boolean)value).booleanValue();
            } else if (setUnit.equals("setDuration") && targetUnit instanceof MicSensor) {
                ((MicSensor)targetUnit).duration = (long)(((Number)value).floatValue() * 1000.0f);
            } else if (setUnit.equals("setIsVelocity") && targetUnit instanceof MicSensor) {
                ((MicSensor)targetUnit).isVelocity = (Boolean)value;
            } else if (setUnit.equals("setId1") && targetUnit instanceof BeaconSensor) {
                ((BeaconSensor)targetUnit).uuid = (String)value;
            } else if (setUnit.equals("setId2") && targetUnit instanceof BeaconSensor) {
                ((BeaconSensor)targetUnit).identifier = (String)value;
            } else if (setUnit.equals("setId3") && targetUnit instanceof BeaconSensor) {
                String id3 = (String)value;
            } else if (setUnit.equals("setProfil") && targetUnit instanceof BeaconSensor) {
                Number profile = (Number)value;
            } else if (setUnit.equals("setRadius") && targetUnit instanceof BeaconSensor) {
                Number radius = ((Number)value);
                // A null radius sets the maximum distance to 0.
                if (radius == null)
                    ((BeaconSensor) targetUnit).maxDistance = 0.0;
                else
                    ((BeaconSensor) targetUnit).maxDistance = radius.doubleValue();
            } else if (setUnit.equals("setCharacteristicIds") && targetUnit instanceof BleSensor) {
                ArrayList<String> ids = (ArrayList<String>) value;
                // A fresh list replaces the old one each time. Each id is parsed with
                // UUID.fromString, and an id that fails to parse is logged and skipped, so the
                // list can be shorter than the input. A null input sets the list to null.
                if (ids != null) {
                    ((BleSensor) targetUnit).uuids = new ArrayList<>();
                    for (String characteristicId : ids) {
                        try {
                            UUID uuid = UUID.fromString(characteristicId);
                            ((BleSensor) targetUnit).uuids.add(uuid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ((BleSensor) targetUnit).uuids = null;
                }
            } else if (setUnit.equals("setServiceID") && targetUnit instanceof BleSensor) {
                ((BleSensor)targetUnit).serviceId = (String)value;
            } else if (setUnit.equals("setIsCentral") && targetUnit instanceof BleSensor) {
                ((Boolean)value).booleanValue();
            } else if (setUnit.equals("setIsPeripheral") && targetUnit instanceof BleSensor) {
                ((Boolean)value).booleanValue();
            } else if (setUnit.equals("setMinX") && targetUnit instanceof TiltMarkers) {
                ((TiltMarkers)targetUnit).minX = (float)Math.toRadians(((Number)value).doubleValue());
            } else if (setUnit.equals("setMaxX") && targetUnit instanceof TiltMarkers) {
                ((TiltMarkers)targetUnit).maxX = (float)Math.toRadians(((Number)value).doubleValue());
            } else if (setUnit.equals("setMinY") && targetUnit instanceof TiltMarkers) {
                ((TiltMarkers)targetUnit).minY = (float)Math.toRadians(((Number)value).doubleValue());
            } else if (setUnit.equals("setMaxY") && targetUnit instanceof TiltMarkers) {
                ((TiltMarkers)targetUnit).maxY = (float)Math.toRadians(((Number)value).doubleValue());
            } else if (setUnit.equals("setIsAccelerometer") && targetUnit instanceof TiltMarkers) {
                ((TiltMarkers)targetUnit).useAccelerometer = ((Boolean)value);
            } else if (setUnit.equals("setMotionType") && targetUnit instanceof TiltMarkers) {
                ((TiltMarkers)targetUnit).mode = ((Number)value).intValue();
            } else if (setUnit.equals("setMinValue") && targetUnit instanceof CompassSensor) {
                ((CompassSensor)targetUnit).minAngle = (float)Math.toRadians(((Number)value).doubleValue());
            } else if (setUnit.equals("setMaxValue") && targetUnit instanceof CompassSensor) {
                ((CompassSensor)targetUnit).maxAngle = (float)Math.toRadians(((Number)value).doubleValue());
            } else if (setUnit.equals("setDraggable") && targetUnit instanceof DraggableView) {
                ((DraggableView)targetUnit).setDraggable(((Number)value));
            } else if (setUnit.equals("setMax") && targetUnit instanceof DraggableView) {
                ((DraggableView)targetUnit).setMax(((Number)value));
            } else if (setUnit.equals("setMIds") && targetUnit instanceof ModuleDownloadManager) {
                ((ModuleDownloadManager)targetUnit).moduleIds = (ArrayList)value;
            } else if (setUnit.equals("setProductId") && targetUnit instanceof PurchaseView) {
                ((PurchaseView)targetUnit).productId = (String)value;
                ((PurchaseView)targetUnit).refreshProduct(Boolean.FALSE);
            } else if (setUnit.equals("setProductType") && targetUnit instanceof PurchaseView) {
                ((PurchaseView)targetUnit).productType = (String)value;
            } else if (setUnit.equals("setConsumable") && targetUnit instanceof PurchaseView) {
                ((PurchaseView)targetUnit).consumeOnPurchase = (Boolean) value;
            } else if (setUnit.equals("setSynchronisableProperties") && targetUnit instanceof Syncable) {
                ((Syncable)targetUnit).getSyncable().propertyFlags = (Map)value;
            } else if (setUnit.equals("setObservableUnits") && targetUnit instanceof PlayerControl) {
                ((PlayerControl)targetUnit).setObservableUnits((Map)value);
            }
        }
    }

    /**
     * Adds a view only when its id is not yet registered, then registers a script proxy for it. A
     * repeated id changes nothing and makes no script call.
     */
    public final void registerView(Element view, String id) {
        if (!units.containsKey(id)) {
            if (!units.containsKey(id))
                units.put(id, view);
            evaluateScript("window.core.registerViewProxy('" + id +"')", null);
        }
    }

    /**
     * Removal runs at once on the main thread, or is posted to the main looper from any other
     * thread, so the registry is changed only on the main thread.
     */
    public final void removeViewAsync(final String id) {
        if (Looper.myLooper() == Looper.getMainLooper())
            removeView(id);
        else new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeView(id);
            }
        });
    }

    /**
     * Clears the unit, drops it from the registry, and detaches a ShadowLayout from its parent
     * view. The script side is not told; unregisterView adds that step.
     */
    public final void removeView(String id) {
        Element view = units.get(id);
        if (view != null) {
            view.clear();
            units.remove(id);

            if (view instanceof ShadowLayout) {
                ShadowLayout view2 = ((ShadowLayout)view);
                if (view2.getParent() != null)
                    ((ViewGroup)view2.getParent()).removeView(view2);
            }
        }
    }

    /**
     * Only registered ids are removed, and only then is the script proxy unregistered.
     */
    public final void unregisterView(String id) {
        if (units.containsKey(id)) {
            removeView(id);
            evaluateScript("window.core.unregisterViewProxy('" + id +"')", null);
        }
    }

    /**
     * Every call in this class passes a null callback, so results and errors from these scripts
     * are not observed here.
     */
    public void evaluateScript(String script, ScriptCallback callback) {
        throw null;
    }

    /**
     * Returns null for an id that has no registered unit.
     */
    public final Element getUnit(String prop) {
        return units.get(prop);
    }

    /**
     * Has no members; the constructor only stores the instance given to it.
     */
    public static class DataSource {
    }

    /**
     * Both handlers do nothing unless a subclass overrides them.
     */
    public static class ScriptCallback {
        public void onResult(V8Object object) {

        }
        public void onError(Exception e) {

        }
    }
}
