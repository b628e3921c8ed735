package app.device;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import task.AsyncResult;

/**
 * Hands the copied bitmap to the pending result, or null when the copy failed.
 */
public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final AsyncResult<Bitmap> result;
    public final Bitmap bitmap;

    public PixelCopyCallback(AsyncResult<Bitmap> result, Bitmap bitmap) {
        this.result = result;
        this.bitmap = bitmap;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        result.resolve(copyResult == PixelCopy.SUCCESS ? bitmap : null);
    }
}
