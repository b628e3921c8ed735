/*
 * Runnable posted by ImageCropView.release that detaches the image view and nulls the field, so
 * the next createImageView builds a new one.
 */
package app.crop;

public final class ImageViewRemover implements Runnable {
    public final ImageCropView owner;

    @Override
    public final void run() {
        owner.removeView(owner.imageView);
        owner.imageView = null;
    }

    public ImageViewRemover(ImageCropView v) {
        owner = v;
    }
}
