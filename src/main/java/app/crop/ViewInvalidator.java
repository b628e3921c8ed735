/*
 * Runnable that invalidates an ImageCropView; createTransformAnimation adds it to a track's end
 * actions.
 */
package app.crop;

public final class ViewInvalidator implements Runnable {
    public final ImageCropView view;

    @Override
    public final void run() {
        view.invalidate();
    }

    public ViewInvalidator(ImageCropView v) {
        view = v;
    }
}
