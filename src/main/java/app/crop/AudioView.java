/*
 * Plays one audio source through an Android MediaPlayer and reports its playback to a script layer
 * as triggerEvent and triggerFunction calls run through the manager. onShow creates the player and
 * starts asynchronous preparation, and onPrepared then applies start and end bounds, the stored
 * position, volume and looping, and runs any play() that arrived early. While playing, a 50 ms
 * timer polls the position, fires events for markers that were crossed, and sends the position as
 * a percentage through the shared PropertySynchronizer. setPropertyValue takes 0..100 values back
 * from that synchronizer and turns them into seeks, volume or rate. stop, onCompletion and clear
 * end playback and cancel the timer.
 */
package app.crop;

import common.AppConstants;
import app.control.PlayerControl;
import app.sync.Syncable;
import playback.PlaybackUtils;
import app.core.EventStringBuilder;
import app.properties.PropertySynchronizer;

import com.dratazo.sdk.core.ui.manager.UnitManager;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class AudioView extends BaseWidget implements Syncable, PlayerControl, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Passed to setLooping in onPrepared; while set, reaching endOffset does not stop playback,
     * and isCrossed gets -1 instead of 0.
     */
    public boolean looping;
    // 0 idle, 1 preparing, 2 prepared, 3 playing, 4 stopped, 5 ended
    public int state = 0;
    /**
     * Created on first use by getSyncable(); use that method rather than reading this field
     * directly.
     */
    public PropertySynchronizer syncable = null;


    public MediaPlayer mediaPlayer = null;
    /**
     * Set when play() is called before the player is prepared, so that onPrepared can start
     * playback.
     */
    public boolean pendingStart = false;
    /**
     * -1 means no position yet; onPrepared then seeks to startTime instead.
     */
    public int positionMs = -1;
    /**
     * Runs only between play() and stop(); play() cancels any earlier timer before it schedules a
     * new one.
     */
    public Timer progressTimer = null;
    /**
     * Time in seconds that stop() rewinds to; onPrepared reloads it from data "start".
     */
    public float startTime = 0.0f;
    /**
     * Absolute end time in seconds. -1 means not yet known, and onPrepared then fills it from data
     * "end" or from the duration.
     */
    public float endOffset = -1.0f;
    /**
     * Wall-clock time of the last seek that came from synchronization; -1 means there has been
     * none yet.
     */
    public long lastSeekTime = -1;
    /**
     * Marks that onPause, rather than the user, paused playback, so onResume resumes only that
     * case.
     */
    public boolean pausedByBackground = false;

    /**
     * Marker times, sorted in ascending numeric order by setMarkers; the properties map turns each
     * one back into its marker name.
     */
    public ArrayList markers = new ArrayList();

    public String sourcePath = null;
    public float volume = 1.0f;
    public float maxVolume = 1.0f;
    public float minVolume = 0.0f;

    public float playbackRate = 1.0f;
    public float maxRate = 2.0f;
    public float minRate = 0.0f;

    /**
     * A non-null value enables the notifyUnits script calls.
     */
    public Map<String, Object> observableUnits = null;

    public AudioView(Context context) {
        super(context);
    }

    /**
     * Sends the position as a percentage of the duration, for example 30000 ms of 120000 ms gives
     * 25.
     */
    @Override
    public final boolean sendSynchronizationStatus(boolean sync, boolean sendEvent) {
        if (mediaPlayer != null) {
            return getSyncable().propagateValue("time", ((float) (positionMs * 100)) / ((float) mediaPlayer.getDuration()), sync, sendEvent);
        }
        return false;
    }

    @Override
    public final void setMarkers(Map<String, Object> properties) {
        // Null or empty input replaces properties; otherwise entries are added to the existing map.
        if (properties != null && properties.size() > 0) {
            Iterator it = properties.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                this.properties.put(((Map) properties.get(key)).get("data"), key);
            }
        } else {
            this.properties = new HashMap();
        }

        int flags = AppConstants.FLAGS;
        // Rebuilds the sorted list from the map keys, so markers from earlier calls stay in the
        // list.
        markers = new ArrayList(this.properties.keySet());
        Collections.sort(this.markers, new NumericComparator());
    }

    /**
     * Fires a MARKER event for each marker that isCrossed reports between the old and new
     * positions, in the order of travel. While at least two markers exist, it also sends the
     * marker's place in ascending order as a percentage.
     */
    public final void notifyMarkers(int newPositionMs, int oldPositionMs, boolean sync) {
        boolean reversed = true;
        boolean isBackwards = newPositionMs < oldPositionMs;
        if (!isBackwards) {
            reversed = false;
        }
        // Works on a copy so that reversing it leaves the shared sorted list unchanged.
        ArrayList markers = new ArrayList(this.markers);
        // walk the markers in the direction of playback
        if (isBackwards) {
            Collections.reverse(markers);
        }
        for (Object next : markers) {
            Number markerTime = null;
            if (next instanceof String) {
                markerTime = Float.parseFloat(((String) next));
            } else if (next instanceof Number) {
                markerTime = (Number) next;
            }
            if (markerTime != null) {

                // Marker times are in seconds, while the positions and duration passed alongside
                // them are in milliseconds.
                if (PlaybackUtils.isCrossed((long) (markerTime.doubleValue() * 1000.0d), newPositionMs, oldPositionMs, mediaPlayer.getDuration(), looping ? -1 : 0)) {
                    // Backslashes are escaped before quotes so the added escapes are not doubled,
                    // which keeps the name a valid single-quoted script string.
                    String marker = (String) properties.get(next);
                    ((UnitManager) manager).evaluateScript(EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('"), proxyId, "', 'MARKER', ['",
                            marker.replace("\\", "\\\\").replace("'", "\\'"), "'])"), null);
                    if (markers.size() > 1) {
                        int indexOf = markers.indexOf(next);
                        if (reversed) {
                            // Maps the index in the reversed list back to ascending order: with 5
                            // markers, reversed index 1 becomes 3, which is sent as 3*100/4 = 75.
                            indexOf = (markers.size() - 1) - indexOf;
                        }
                        getSyncable().propagateValue("markers", ((float) (indexOf * 100)) / ((float) (markers.size() - 1)), sync, false);
                    }
                }
            }
        }
    }

    /**
     * Asks the script side to run notifyUnits for this proxy, but only once observable units have
     * been set.
     */
    public final void notifyUnits() {
        if (Boolean.valueOf(observableUnits != null)) {
            ((UnitManager) manager).evaluateScript(EventStringBuilder.build(new StringBuilder("window.core.triggerFunction('"), proxyId, "', 'notifyUnits')"), null);
        }
    }

    /**
     * Starts playback or defers it until onPrepared. Calling it again while playing (state 3) does
     * nothing, so the timer and OBJECT_PLAYED are not duplicated.
     */
    public final void play() {
        if (!isPrepared()) {
            pendingStart = true;
            return;
        }
        if (state != 3) {
            state = 3;
            pendingStart = false;
            mediaPlayer.start();
            // Applies the stored rate again now that playback has started.
            setPlaybackRate(playbackRate);
            notifyUnits();
            ((UnitManager) manager).evaluateScript(EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('"), proxyId, "', 'OBJECT_PLAYED')"), null);
            Timer timer2 = this.progressTimer;
            if (timer2 != null) {
                timer2.cancel();
                this.progressTimer = null;
            }
            // The task runs on the Timer's own background thread every 50 ms, starting 50 ms after
            // play.
            this.progressTimer = new Timer();
            this.progressTimer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    AudioView audioView = AudioView.this;
                    MediaPlayer mediaPlayer = audioView.mediaPlayer;
                    if (mediaPlayer != null) {
                        int currentPosition = mediaPlayer.getCurrentPosition();
                        // Clamps the position to the end bound: with endOffset 12.5, any position
                        // past 12500 ms is treated as 12500.
                        int endMs = (int) (audioView.endOffset * 1000.0f);
                        boolean reachedEnd = currentPosition > endMs;
                        if (reachedEnd) {
                            currentPosition = endMs;
                        }
                        if (currentPosition != audioView.positionMs) {
                            MediaPlayer mediaPlayer2 = audioView.mediaPlayer;
                            // Reports only while the player is actually playing, so positions read
                            // after a pause are not sent.
                            if (mediaPlayer2 != null && mediaPlayer2.isPlaying()) {
                                int previousPositionMs = audioView.positionMs;
                                // updates shortly after a sync seek are flagged as synced
                                boolean synced = audioView.lastSeekTime != -1 && System.currentTimeMillis() - audioView.lastSeekTime < 100;
                                audioView.notifyMarkers(currentPosition, previousPositionMs, synced);
                                audioView.positionMs = currentPosition;
                                audioView.sendSynchronizationStatus(synced, false);
                                audioView.notifyUnits();
                            }
                        }
                        // Ends playback at the end bound unless looping; stop sets state 4 and
                        // this call fires OBJECT_END itself.
                        if (reachedEnd && !audioView.looping) {
                            audioView.stop(Boolean.valueOf(false));
                            ((UnitManager) audioView.manager).evaluateScript(EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('"), audioView.proxyId, "', 'OBJECT_END')"), null);
                        }
                    } else {
                        Log.w("PSCAudioView", "mediaPlayer is null on time update schedule");
                    }
                }
            }, 50, 50);
        }
    }

    /**
     * Takes seconds. The position is stored even before preparation, so onPrepared can seek to it
     * later.
     */
    public final void seek(Number number) {
        int oldPositionMs = positionMs;
        positionMs = (int) (number.floatValue() * 1000.0f);
        if (isPrepared()) {
            mediaPlayer.seekTo(positionMs);
            notifyMarkers(positionMs, oldPositionMs, true);
        }
    }

    public final void setPlaybackRate(Number number) {
        playbackRate = number.floatValue();
        // Rates at or below 0.01 are only stored, and playback speed can be set only on API 23 and
        // later; errors from the player are ignored.
        if (isPrepared() && ((double) playbackRate) > 0.01d && Build.VERSION.SDK_INT >= 23) {
            try {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playbackRate));
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Before preparation the value is only stored; onPrepared applies it later.
     */
    public final void setVolume(Number number) {
        volume = number.floatValue();
        if (isPrepared()) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Acts only when playing or stopped: rewinds to startTime, then sets state 5 with OBJECT_END
     * if z is true, else state 4.
     */
    public final void stop(Boolean z) {
        if (isPrepared()) {
            int i = state;
            if (i == 3 || i == 4) {
                if (i == 3) {
                    mediaPlayer.pause();
                }
                // startTime is in seconds; for example 2.5 rewinds to 2500 ms.
                positionMs = (int) (startTime * 1000.0f);
                mediaPlayer.seekTo(positionMs);
                ((UnitManager) manager).evaluateScript(EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('"), proxyId, "', 'OBJECT_STOPED')"), null);
                if (z.booleanValue()) {
                    state = 5;
                    ((UnitManager) manager).evaluateScript(EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('"), proxyId, "', 'OBJECT_END')"), null);
                } else {
                    state = 4;
                }
                notifyUnits();
                getSyncable().propagateValue("time", 0.0f, true, false);
                getSyncable().propagateValue("markers", 0.0f, true, false);
            }
        }
        // The timer is cancelled and busy is cleared even when the player is not prepared or not
        // playing.
        Timer timer2 = progressTimer;
        if (timer2 != null) {
            timer2.cancel();
            progressTimer = null;
        }
        getSyncable().busy = false;
    }

    @Override
    public final void onResume() {
        MediaPlayer mediaPlayer2 = mediaPlayer;
        // Resumes only playback that onPause paused.
        if (mediaPlayer2 != null && this.pausedByBackground) {
            mediaPlayer2.start();
            pausedByBackground = false;
        }
    }

    @Override
    public final void onPause() {
        // bgAudio true keeps playing in the background; if the key is missing or false, playback
        // pauses here.
        boolean backgroundAudio = data.containsKey("bgAudio") ?
                !((Boolean) data.get("bgAudio")).booleanValue() : true;

        if (backgroundAudio) {
            MediaPlayer mediaPlayer2 = mediaPlayer;
            if (mediaPlayer2 != null && mediaPlayer2.isPlaying()) {
                pausedByBackground = true;
                mediaPlayer.pause();
            }
        }
    }

    /**
     * Stops and releases the player and returns every bound and level to its field default, so a
     * later onShow starts fresh.
     */
    @Override
    public final void clear() {
        unload();
        if (sourcePath != null) {
            stop(Boolean.valueOf(false));
            MediaPlayer mediaPlayer2 = mediaPlayer;
            if (mediaPlayer2 != null) {
                mediaPlayer2.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                state = 0;
            }
        }
        // Reset even without a source, so the next onPrepared seeks to startTime.
        positionMs = -1;
        startTime = 0.0f;
        endOffset = -1.0f;
        volume = 1.0f;
        playbackRate = 1.0f;
        maxVolume = 1.0f;
        minVolume = 0.0f;
        maxRate = 2.0f;
        minRate = 0.0f;
    }

    /**
     * Creates the synchronizer lazily and keeps it for the life of the view.
     */
    @Override
    public final PropertySynchronizer getSyncable() {
        if (syncable == null) {
            syncable = new PropertySynchronizer(this);
        }
        return syncable;
    }

    /**
     * Creates the player only when a source is set and no player exists yet, so showing the view
     * again keeps the current one.
     */
    @Override
    public final void onShow() {
        super.onShow();
        if (sourcePath != null && mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(3);
            try {
                mediaPlayer.setDataSource(getContext(), Uri.parse(sourcePath));
            } catch (IOException e) {
                // If the source cannot be set, the player is released and state stays unchanged,
                // so isPrepared stays false.
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            MediaPlayer mediaPlayer2 = mediaPlayer;
            if (mediaPlayer2 != null) {
                state = 1;
                mediaPlayer2.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                // Preparation finishes in onPrepared; play() calls made until then are deferred.
                mediaPlayer.prepareAsync();
            }
        }
    }

    /**
     * Sets busy, which stop() clears, and maps a 0..100 value onto the named property.
     */
    @Override
    public final void setPropertyValue(String key, float value, boolean sync) {
        getSyncable().busy = true;
        // The clamp is used for time, volume and rate, but markers uses the raw value and clamps
        // its index instead.
        float clamped = Math.max(Math.min(value, 100.0f), 0.0f);
        if (key.equals("time")) {
            MediaPlayer mediaPlayer2 = mediaPlayer;
            if (mediaPlayer2 != null) {
                // Percent of duration: 25 of 200000 ms gives 50000 ms.
                int round = Math.round((clamped * ((float) mediaPlayer2.getDuration())) / 100.0f);
                lastSeekTime = System.currentTimeMillis();
                mediaPlayer.seekTo(round);
                return;
            }
        }
        if (key.equals("markers") && !markers.isEmpty()) {
            // With 4 markers, a value of 50 gives round(1.5) = 2, the third marker; the index is
            // kept within 0..size-1.
            Number number = (Number) markers.get(Math.min(Math.max(0, Math.round((value * ((float) (markers.size() - 1))) / 100.0f)), markers.size() - 1));
            // Seeks to the marker's time, in seconds.
            if (mediaPlayer != null) mediaPlayer.seekTo(Math.round(number.floatValue() * 1000));
            return;
        }
        if (key.equals("volume")) {
            float f = maxVolume;
            // Linear in the range: with the defaults 0..1, a value of 50 gives 0.5.
            setVolume(this.minVolume + (((f - this.minVolume) * clamped) / 100.0f));
        } else if (key.equals("rate")) {
            float f2 = maxRate;
            // With the default range 0..2, a value of 50 gives rate 1.0.
            setPlaybackRate(this.minRate + (((f2 - this.minRate) * clamped) / 100.0f));
        }
    }

    /**
     * Handles the player's own end of media: only while playing does it stop and fire OBJECT_END;
     * units are notified in every case.
     */
    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        if (state == 3) {
            stop(Boolean.valueOf(false));
            ((UnitManager) manager).evaluateScript(EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('"), proxyId, "', 'OBJECT_END')"), null);
        }
        notifyUnits();
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        state = 2;
        // An endOffset that is already set, for example before clear, is kept; data "end" counts
        // only when it is a number above zero.
        if (endOffset == -1.0f) {
            Object end = data.get("end");
            if ((end instanceof Number) && ((Number) end).floatValue() > 0.0f) {
                endOffset = ((Number) end).floatValue();
            } else {
                endOffset = ((float) mediaPlayer.getDuration()) / 1000.0f;
            }
        }
        Object start = data.get("start");
        // startTime is read again on each preparation and falls back to 0 when data "start" is not
        // a number.
        startTime = start instanceof Number ? ((Number) start).floatValue() : 0.0f;
        notifyUnits();
        // Restores a stored position, else starts at startTime; seek takes seconds.
        seek(Float.valueOf(positionMs == -1 ? startTime : ((float) positionMs) / 1000.0f));
        // Applies a volume set before preparation, now that the player is ready.
        setVolume(Float.valueOf(volume));
        if (looping) {
            mediaPlayer.setLooping(true);
        }
        // Runs last, so playback starts only after the seek, volume and looping are in place.
        if (pendingStart) {
            play();
        }
    }

    /**
     * True from state 2 onward while a player exists; states 0 and 1 mean there is no usable
     * player yet.
     */
    public final boolean isPrepared() {
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            int currentState = state;
            if (!(currentState == 0 || currentState == 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Setting a non-null map enables the notifyUnits calls.
     */
    @Override
    public final void setObservableUnits(Map units) {
        observableUnits = units;
    }
}
