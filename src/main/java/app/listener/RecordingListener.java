package app.listener;

/**
 * Fed by NoiseLevelSensor for each loud sample (a blow): whether the sample starts a new blow,
 * and the time since the previous sample in milliseconds.
 */
public interface RecordingListener {
    void onSoundDetected(boolean newBlow, long elapsed);
}
