/*
 * Records from the microphone only to read its peak amplitude, which the self-reposting sampler
 * polls every PERIOD ms on the main thread. Each sample goes to onAmplitude, where blowing
 * remembers whether the previous sample was loud, so units learn both each loud sample and whether
 * it starts a run. start is ignored while active; stop cancels the polling, releases the recorder
 * and resets blowing.
 */
package app.listener;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dratazo.sdk.core.ui.manager.UnitManager;

import element.Element;

/**
 * The microphone detector (reserved id blowDetector): samples the loudness every 50 ms and hands
 * the loud samples (a blow on the microphone) to the active RecordingListener units.
 */
public final class NoiseLevelSensor extends BaseSensor {
    /**
     * Sampling period in milliseconds.
     */
    public static final int PERIOD = 50;
    /** Peak amplitude (of 32767) above which a sample counts as a blow. */
    public static final int THRESHOLD = 20000;

    public MediaRecorder recorder = null;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Uptime of the previous sample, used to work out the elapsed time passed to units.
     */
    public long lastSample = 0;
    public boolean blowing = false;

    public final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            // Once stop has cleared the recorder, a run that is already queued ends without
            // posting itself again.
            if (recorder == null) return;
            int amplitude;
            try {
                amplitude = recorder.getMaxAmplitude();
            } catch (RuntimeException e) {
                // A failed read counts as silence, which ends any current blow.
                amplitude = 0;
            }
            onAmplitude(amplitude, SystemClock.uptimeMillis());
            // Posts itself again, so the single post in start keeps sampling until stop removes
            // the callback.
            handler.postDelayed(this, PERIOD);
        }
    };

    public NoiseLevelSensor(final Context context) {
        super(context);
    }

    @Override
    public final void start() {
        if (active) return;
        active = true;
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // MediaRecorder needs an output file before prepare, even though only the amplitude is
            // used.
            recorder.setOutputFile(new java.io.File(getContext().getCacheDir(), "noise.3gp").getPath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // No microphone or no permission: nothing is heard.
            if (recorder != null) recorder.release();
            // active stays true, so later start calls return early until stop is called.
            recorder = null;
            return;
        }
        // Sets the baseline so the first elapsed value is about one period.
        lastSample = SystemClock.uptimeMillis();
        handler.postDelayed(sampler, PERIOD);
    }

    @Override
    public final void stop() {
        active = false;
        handler.removeCallbacks(sampler);
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException ignored) {
            }
            recorder.release();
            recorder = null;
        }
        blowing = false;
    }

    public final void onAmplitude(final int amplitude, final long now) {
        // Quiet samples update lastSample too, so elapsed always measures from the previous
        // sample, not from the previous loud one: samples at 1000 and 1050 give 50.
        final long elapsed = now - lastSample;
        lastSample = now;
        if (amplitude < THRESHOLD) {
            blowing = false;
            return;
        }
        // Example: amplitudes 25000, 26000, 3000, 21000 give newBlow true, then false, then no
        // call, then true.
        final boolean newBlow = !blowing;
        blowing = true;
        for (final String channel : channelFilters.keySet()) {
            final Element unit = ((UnitManager) manager).getUnit(channel);
            if (unit instanceof RecordingListener && unit.isActive()) {
                ((RecordingListener) unit).onSoundDetected(newBlow, elapsed);
            }
        }
    }
}
