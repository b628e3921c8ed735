package app.core;

/**
 * Settings shared by every HTML span registry: whether tag attributes become styles. The two
 * numbers are kept as given (HtmlSpanHandlers passes 2, 0); nothing reads them.
 */
public final class RendererDelegate {
    public static RendererDelegate instance;

    public final int mode;
    public final int flags;
    public boolean stylesEnabled = true;

    public RendererDelegate(int mode, int flags) {
        this.mode = mode;
        this.flags = flags;
    }
}
