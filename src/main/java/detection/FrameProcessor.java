package detection;

/**
 * Works on the camera frames of a unit; the recognizer holds its MarkerProcessor under this type.
 */
public abstract class FrameProcessor {
}
