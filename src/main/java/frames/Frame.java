package frames;

import geometry.Size;

/**
 * One camera preview frame: NV21 bytes, their size, and the clockwise rotation (degrees) that
 * brings it to the display orientation.
 */
public final class Frame {
    public final byte[] data;
    public final Size size;
    public final int rotation;

    public Frame(byte[] data, Size size, int rotation) {
        this.data = data;
        this.size = size;
        this.rotation = rotation;
    }
}
