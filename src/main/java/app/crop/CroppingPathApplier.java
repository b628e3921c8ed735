/*
 * Runnable that gives an ImageCropView its cropping path and then invalidates the view so it is
 * redrawn.
 */
package app.crop;

import java.util.Map;

public final class CroppingPathApplier implements Runnable {
    public final Map croppingPath;
    public final ImageCropView cropView;

    public CroppingPathApplier(ImageCropView imageCropView, Map map) {
        this.cropView = imageCropView;
        this.croppingPath = map;
    }

    @Override
    public final void run() {
        ImageCropView imageCropView = this.cropView;
        imageCropView.setCroppingPath(this.croppingPath);
        imageCropView.invalidate();
    }
}
