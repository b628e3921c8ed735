/*
 * Runnable that passes a stored crop map to ImageCropView.setCrop when it runs.
 */
package app.crop;

import java.util.Map;

public final class CropApplier implements Runnable {
    public final Map crop;
    public final ImageCropView cropView;

    public CropApplier(ImageCropView imageCropView, Map map) {
        this.cropView = imageCropView;
        this.crop = map;
    }

    @Override
    public final void run() {
        ImageCropView imageCropView = this.cropView;
        imageCropView.setCrop(this.crop);
    }
}
