package frames;

/** A view that shows one frame of an image sequence at a time, read from a file. */
public interface FrameRenderer {
    void render(String path);
}
