/*
 * Plays a video unit in a PSCPandaVideoView and reports play, pause, stop, end and marker events
 * through window.core.triggerEvent with its proxyId. Time, marker, volume and rate are mirrored as
 * 0–100 values through a PropertySynchronizer. bind resolves the source; onShow creates the view
 * and loads it; the prepared listener captures the MediaPlayer, centers the view and restores
 * position, volume and rate. unload saves position and play state into lastPosition and wasPlaying
 * so the next prepare resumes from them. View work runs inline on the main thread or is posted
 * from other threads.
 */
package app.crop;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;

import app.animation.AnimationTrack;
import app.device.AssetFiles;
import app.properties.PropertySynchronizer;
import app.video.VideoControls;

import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import com.dratazo.sdk.core.ui.vendor.mediacontroller.PSCPandaVideoView;

import app.sync.Syncable;

import reporting.ErrorReporter;
import playback.PlaybackUtils;

import action.ActionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public final class VideoObject extends MeasuredMapView implements Syncable {
    /**
     * Created lazily in getSyncable; other code reaches it through that method.
     */
    public PropertySynchronizer syncable = null;

    @Override
    public final boolean sendSynchronizationStatus(boolean internal, boolean force) {
        return false;
    }

    public PSCPandaVideoView videoView = null;
    /**
     * Stays null until onPrepared assigns it; play, setVolume and setRate treat null as not yet
     * prepared and only store the values.
     */
    public MediaPlayer mediaPlayer = null;
    public VideoControls controls = null;

    /**
     * Set when play is called before the player exists; onPrepared then starts playback.
     */
    public boolean pendingPlay = false;
    public boolean wasPlaying = false;

    /**
     * Milliseconds; -1 means no known position, and onPrepared then seeks to 0. The marker timer
     * also uses it as the previous tick's position.
     */
    public int lastPosition = -1;

    /**
     * These four bounds map the 0–100 values of setPropertyValue onto volume and rate; they are 0
     * until their setters run.
     */
    public float minVolume;
    public float maxVolume;
    public float minRate;
    public float maxRate;

    public VideoObject(Context context) {
        super(context);
    }

    /**
     * Finds the offset that centers the video inside the target. scaleY is the height the video
     * has when scaled to the target width. If that is shorter, the offset is vertical, otherwise
     * horizontal. Example: 1920x1080 into 800x800 gives height 450 and y=(800−450)/2=175.
     * 1080x1920 into 800x800 gives height 1422, scale 800/1920, width 450 and x=175. The int cast
     * comes before /2, so an odd remainder is truncated.
     */
    public static Point centerOffset(float videoWidth, float videoHeight, float targetWidth, float targetHeight) {
        Point offset = new Point(0, 0);

        float scaleX = targetHeight / videoHeight;
        float scaleY = (targetWidth / videoWidth) * videoHeight;

        if (scaleY < targetHeight) {
            offset.y = (int) (targetHeight - scaleY) / 2;
        } else {
            offset.x = (int) (targetWidth - scaleX * videoWidth) / 2;
        }

        return offset;
    }

    /**
     * Takes "data" from each entry of "ressourceVideo" in order. The raw value is kept only when
     * "external" is true and "local" is false; otherwise it goes through AssetFiles.getCachedPath.
     * The first non-null result wins, and null means none was found.
     */
    public static String extractSource(Map map) {
        String source = null;
        if (map != null) {
            ArrayList<Map> resources = (ArrayList<Map>) map.get("ressourceVideo");
            if (resources != null) {
                for (Map resource : resources) {
                    source = (String) resource.get("data");
                    Object external = resource.get("external");
                    Object local = resource.get("local");
                    if (external == null || !(Boolean) external || local == null || (Boolean) local) {
                        source = AssetFiles.getCachedPath(source);
                    }
                    if (source != null) {
                        break;
                    }
                }
            }
        }
        return source;
    }

    @Override
    public final void unload() {
        super.unload();

        // Position and play state are read before stop, because stop(false,true,false) seeks to 0
        // and sets lastPosition to 0. The assignments after the release overwrite that 0, so the
        // next prepare resumes where playback was.
        Runnable runnable = new Runnable() {
            public final void run() {
                if (videoView != null) {
                    int position = videoView.getCurrentPosition();
                    boolean playing = videoView.isPlaying();

                    stop(false, true, false);

                    Runnable r = new VideoViewReleaser(VideoObject.this);
                    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                        r.run();
                    } else {
                        VideoObject.this.post(r);
                    }

                    lastPosition = position;
                    wasPlaying = playing;
                }
            }
        };

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    @Override
    public final ActionResult bind(RenderManager rm, String proxyId, Map data) {
        super.bind(rm, proxyId, data);

        // Only the path is resolved here; the view is created and loaded in onShow.
        source = extractSource((Map) data.get("resources"));
        return null;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // With user interaction off, touches are neither consumed nor passed to child views.
        if (!getUserInteraction()) {
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Returns seconds; both branches divide int milliseconds by 1000 as integers, so 2500 ms gives
     * 2.0.
     */
    public float getPosition() {
        try {
            if (mediaPlayer != null) {
                return mediaPlayer.getCurrentPosition() / 1000;
            }
        } catch (Exception e) {
            ErrorReporter.getInstance();
        }
        // Used when there is no player yet or the player call threw.
        return lastPosition / 1000;
    }

    @Override
    public PropertySynchronizer getSyncable() {
        if (syncable == null) {
            syncable = new PropertySynchronizer(this);
        }
        return syncable;
    }

    public String source = null;
    public boolean sourceLoaded = false;
    /** The video's own size ("width", "height"); null fills the unit. */
    public Map videoSize = null;

    public final Boolean isLoop() {
        Map properties = (Map) data.get("properties");
        Object isLoop = properties.get("isLoop");
        // A missing "isLoop" counts as false.
        return isLoop != null && (Boolean) isLoop;
    }

    public final void loadSource(final String path) {
        Runnable r = new Runnable() {
            public final void run() {
                // With no view or no path nothing happens and sourceLoaded stays false, so the
                // next onShow tries again.
                if (videoView != null && path != null) {
                    videoView.setVideo(path);
                    sourceLoaded = true;
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public final void onPrepared(MediaPlayer mp) {
                            mediaPlayer = mp;
                            // Centers using the video's own size and this unit's current size.
                            Point offset = centerOffset((float) mediaPlayer.getVideoWidth(), (float) mediaPlayer.getVideoHeight(), (float) getWidth(), (float) getHeight());
                            videoView.setX((float) offset.x);
                            videoView.setY((float) offset.y);

                            // Milliseconds become seconds because setPosition multiplies by 1000
                            // again. Example: 4500 becomes 4.5 and seeks to 4500, while -1 becomes
                            // 0.
                            setPosition(lastPosition == -1 ? 0 : lastPosition / 1000f);
                            setVolume(volume);
                            setRate(rate);

                            // wasPlaying carries the play state saved by unload over to the new
                            // player.
                            if (pendingPlay || wasPlaying) {
                                play(false);
                            }

                            // Looping replaces the completion listener. Without looping,
                            // completion pauses, keeps the position and fires OBJECT_STOPED then
                            // OBJECT_END.
                            if (isLoop()) {
                                mp.setLooping(true);
                            } else {
                                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    public final void onCompletion(MediaPlayer mp) {
                                        stop(false, true, true);
                                    }
                                });
                            }

                            Map properties = (Map) data.get("properties");
                            Object isControls = properties.get("isControls");
                            // A new controller is created on each prepare while "isControls" is
                            // true.
                            if (isControls != null && (Boolean) isControls) {
                                controls = new VideoControls(getContext());

                                controls.setMediaPlayer(videoView);
                                controls.setAnchorView(videoView);
                                controls.setEnabled(true);
                            }
                        }
                    });
                }
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            r.run();
        } else {
            post(r);
        }
    }

    public float volume = 1.0f;
    public float rate = 1.0f;
    public Timer markerTimer = null;
    /**
     * Marker names in time order, rebuilt by setMarkers; the marker timer and setPropertyValue
     * index into it.
     */
    public ArrayList markerNames = new ArrayList<>();

    /**
     * With pause true the view is not started, but OBJECT_PLAYED is still sent and the marker
     * timer restarts.
     */
    public final void play(boolean pause) {
        if (mediaPlayer != null) {
            pendingPlay = false;

            if (!pause) {
                videoView.startSilently();
            }
            // Reapplied after start because setRate only applies the speed while the player is
            // playing.
            setRate(rate);

            String playEventName = "OBJECT_PLAYED";
            String js = "window.core.triggerEvent('" + proxyId + "', '" + playEventName + "')";
            ((UnitManager) manager).evaluateScript(js, null);
        } else {
            pendingPlay = true;
        }

        // The old timer is cancelled first so only one timer polls at a time.
        if (markerTimer != null) {
            markerTimer.cancel();
            markerTimer = null;
        }

        // Polling every 50 ms starts only when there are markers or sync flags. It also starts
        // while the player is still pending, since run checks videoView itself.
        if (markers.size() > 0 || getSyncable().propertyFlags.size() > 0) {
            markerTimer = new Timer();
            markerTimer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    if (videoView != null) {
                        int position = videoView.getCurrentPosition();
                        Set<Map.Entry<Object, Object>> set;

                        try {
                            // Works only when the position moved since the last tick and the video
                            // is playing.
                            if (position != lastPosition && videoView != null && videoView.isPlaying()) {
                                set = markers.entrySet();

                                for (Map.Entry<Object, Object> entry : set) {
                                    // Marker seconds are cut to an int before ×1000, so a marker
                                    // at 2.7 s is tested at 2000 ms.
                                    if (PlaybackUtils.isMarkerReached(((int)((Number) entry.getValue()).floatValue()) * 1000, position, lastPosition, videoView.getDuration(), isLoop() ? -1 : 0)) {
                                        String key = (String) entry.getKey();
                                        // マーカー到達をJS側へ通知する
                                        String js = "window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + key.replace("\\", "\\\\").replace("'", "\\'") + "'])";
                                        ((UnitManager) manager).evaluateScript(js, null);

                                        // Needs at least two names because the index is divided by
                                        // size−1. Example: 3 names with the key at index 1 gives
                                        // 1*100/2=50.
                                        if (markerNames.size() > 1) {
                                            // マーカー番号を0-100の範囲に換算する
                                            getSyncable().propagateValue("markers", markerNames.indexOf(key) * 100 / (markerNames.size() - 1), false, false);
                                        }
                                    }
                                }

                                // Example: 30000 ms of 120000 gives 25. Exceptions in this tick,
                                // including a zero duration, are swallowed by the catch.
                                getSyncable().propagateValue("time", position * 100 / videoView.getDuration(), false, false);
                                // Updated after the marker checks so the next tick tests the span
                                // since this one.
                                lastPosition = position;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }, 50, 50);
        }
    }

    // リサイズ/移動アニメーション開始時にコントローラを非表示にする
    @Override
    public final AnimationTrack createTransformAnimation(Map newTransform) {
        final AnimationTrack track = super.createTransformAnimation(newTransform);

        // Without a track or a prepared player, the base animation is returned unchanged.
        if (track == null || videoView == null || mediaPlayer == null) return track;

        final float scale = videoView.getScaleX();
        // Unscaled size is the current size divided by the current scale. Example: unscaled
        // 400x300 with a new size of 800x450 gives min(2, 1.5)=1.5, so the video keeps its aspect.
        final float targetScale = Math.min(
                ((Number) newTransform.get("width")).floatValue() / (videoView.getWidth() / scale),
                ((Number) newTransform.get("height")).floatValue() / (videoView.getHeight() / scale)
        );
        final Point offset = centerOffset((float) mediaPlayer.getVideoWidth(), (float) mediaPlayer.getVideoHeight(), ((Number) newTransform.get("width")).floatValue(), ((Number) newTransform.get("height")).floatValue());

        final float startX = videoView.getX();
        final float startY = videoView.getY();
        final float targetX = (float) offset.x;
        final float targetY = (float) offset.y;

        // Steps are added only when scale or position changes; the controller is hidden when the
        // animation starts.
        if (scale != targetScale || startX != targetX || startY != targetY) {
            track.startActions.add(new Runnable() {
                public final void run() {
                    if (controls != null) {
                        controls.hide();
                    }
                }
            });

            track.updaters.add(new AnimationTrack.Updater() {
                public final boolean update(float factor) {
                    if (videoView != null) {
                        // Linear interpolation: factor 0 gives the start values and 1 gives the
                        // targets.
                        videoView.setX(startX + (targetX - startX) * factor);
                        videoView.setY(startY + (targetY - startY) * factor);
                        videoView.setScaleX(scale + (targetScale - scale) * factor);
                        videoView.setScaleY(scale + (targetScale - scale) * factor);
                    }
                    return false;
                }
            });
        }
        return track;
    }

    /**
     * paused true means the view is not paused again here. stopped false only sends OBJECT_PAUSED.
     * stopped without ended rewinds to 0, sends OBJECT_STOPED and resets the time and marker
     * values to 0. ended keeps the position and sends OBJECT_STOPED then OBJECT_END.
     */
    public final void stop(boolean paused, Boolean stopped, Boolean ended) {
        if (videoView != null) {
            if (!paused) {
                videoView.pauseSilently();
            }

            if (stopped) {
                if (!ended) {
                    videoView.seekTo(0);
                    lastPosition = 0;
                }

                String stopEventName = "OBJECT_STOPED";
                String js = "window.core.triggerEvent('" + proxyId + "', '" + stopEventName + "')";
                ((UnitManager) manager).evaluateScript(js, null);

                if (ended) {
                    String endEventName = "OBJECT_END";
                    js = "window.core.triggerEvent('" + proxyId + "', '" + endEventName + "')";
                    ((UnitManager) manager).evaluateScript(js, null);
                } else {
                    getSyncable().propagateValue("time", 0, true, false);
                    getSyncable().propagateValue("markers", 0, true, false);
                }
            } else {
                String pauseEventName = "OBJECT_PAUSED";
                String js = "window.core.triggerEvent('" + proxyId + "', '" + pauseEventName + "')";
                ((UnitManager) manager).evaluateScript(js, null);
            }
        }

        // The timer is cancelled and busy is cleared even when there is no view.
        if (markerTimer != null) {
            markerTimer.cancel();
            markerTimer = null;
        }

        getSyncable().busy = false;
    }


    // ビデオビューが未生成なら生成し、未読み込みならソースを読み込む
    @Override
    public final void onShow() {
        super.onShow();

        // Off the main thread the initializer and loadSource are both posted, initializer first,
        // so the load finds the view.
        if (videoView == null && source != null) {
            VideoViewInitializer loader = new VideoViewInitializer(this);
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                loader.run();
            } else {
                post(loader);
            }
        }
        // A null source makes loadSource do nothing, so sourceLoaded stays false.
        if (!sourceLoaded) {
            loadSource(source);
        }
    }

    // Syncable
    @Override
    public final void setPropertyValue(String property, float value, boolean animated) {
        // busy stays true until stop clears it.
        getSyncable().busy = true;

        // Clamps to 0–100. The markers branch below uses the raw value and clamps the index
        // instead.
        float clamped = Math.max(Math.min(value, 100), 0);

        if (property.equals("time") && videoView != null) {
            // Example: 50 with a duration of 200000 ms seeks to 100000.
            videoView.seekTo(Math.round(clamped * videoView.getDuration() / 100));
        } else if (property.equals("markers") && markerNames.size() > 0) {
            // Example: value 60 with 4 names gives round(60*3/100)=round(1.8)=2.
            int index = Math.round(value * (markerNames.size() - 1) / 100);
            index = Math.max(0, index);
            index = Math.min(markerNames.size() - 1, index);
            // markerNames holds the names, in time order; markers maps each name to its seconds.
            Number markerTime = (Number) markers.get(markerNames.get(index));
            if (videoView != null) videoView.seekTo((int) (markerTime.floatValue() * 1000));
        } else if (property.equals("volume")) {
            // Example: min 0.2, max 1.0 and value 50 give 50*0.8/100+0.2=0.6.
            setVolume(clamped * (maxVolume - minVolume) / 100 + minVolume);
        } else if (property.equals("rate")) {
            setRate(clamped * (maxRate - minRate) / 100 + minRate);
        }
    }

    // Resource File Getter/Setter
    public String getSource() {
        return source;
    }

    public void setSource(Map value) {
        String newSource = extractSource(value);
        // Only a non-null source that differs from the current one is loaded, creating the view
        // first if needed.
        if (newSource != null && !newSource.equals(source)) {
            source = newSource;

            if (videoView == null) {
                VideoViewInitializer loader = new VideoViewInitializer(this);
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    loader.run();
                } else {
                    post(loader);
                }
            }
            loadSource(source);
        }
    }

    public void setVolume(Number volume) {
        this.volume = volume.floatValue();
        // Without a player the value is only stored; onPrepared applies it.
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(this.volume, this.volume);
        }
    }

    @Override
    public final void refresh() {
        // Reloads only after a view exists and drawing is ready.
        if (videoView != null && readyToDraw) {
            loadSource(source);
        }
    }

    // min_vol
    public void setMinVolume(Number min_vol) {
        this.minVolume = min_vol.floatValue();
    }

    // max_vol
    public void setMaxVolume(Number max_vol) {
        this.maxVolume = max_vol.floatValue();
    }

    // pos
    public void setPosition (Number position) {
        // Seconds to milliseconds: 1.25 becomes 1250.
        lastPosition = (int)(position.floatValue() * 1000);
        if (videoView != null) {
            videoView.seekTo(lastPosition);

            String markerName = null;
            Set<Map.Entry<Object, Object>> set = markers.entrySet();
            for (Map.Entry<Object, Object> entry : set) {
                // Exact match only: a marker at 1.25 s matches 1250, and only the first match is
                // announced.
                if (((Number) entry.getValue()).floatValue() * 1000 == lastPosition) {
                    markerName = (String) entry.getKey();
                    break;
                }
            }
            if (markerName != null) {
                String js = "window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + markerName.replace("\\", "\\\\").replace("'", "\\'") + "'])";
                ((UnitManager) manager).evaluateScript(js, null);
            }
        }
    }

    // min_rate
    public void setMinRate(Number min_rate) {
        this.minRate = min_rate.floatValue();
    }

    // max_rate
    public void setMaxRate(Number max_rate) {
        this.maxRate = max_rate.floatValue();
    }

    // 速度変更 (API 23以上)
    public void setRate(Number rate) {
        this.rate = rate.floatValue();
        if (mediaPlayer != null) {
            // Speed is applied only above 0.01, while playing and on API 23 or higher; otherwise
            // it stays stored and play reapplies it.
            if (this.rate > 0.01) {
                if (mediaPlayer.isPlaying()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(this.rate));
                        } catch (Exception ignored) {
                            // パラメータエラーは無視
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setMarkers(Map<String, Object> values) {
        super.setMarkers(values);

        // Builds [name, time] pairs from the markers the base class stored.
        List<ArrayList> _markers = new ArrayList<>();
        Set<Object> keys = markers.keySet();
        for (Object keyObject : keys) {
            String key = (String) keyObject;
            ArrayList marker = new ArrayList();
            marker.add(key);
            marker.add(markers.get(key));

            _markers.add(marker);
        }
        // Sorts by time at index 1. Example: {b:5, a:2} gives the names [a, b].
        Collections.sort(_markers, new MarkerComparator());

        ArrayList markerNames = new ArrayList<>(_markers.size() + 5 + _markers.size() / 10);
        for (ArrayList r : _markers) {
            markerNames.add((String)r.get(0));
        }
        // The field is swapped for a new list, so the timer task sees either the old list or the
        // new one in full.
        this.markerNames = markerNames;
    }
}
