package frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/** Shows PNG frames, stretched to the view. */
public final class PngFrameRenderer extends ImageView implements FrameRenderer {
    public PngFrameRenderer(Context context, String firstFramePath) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
        render(firstFramePath);
    }

    /** A missing or unreadable file keeps the frame shown before. */
    @Override
    public final void render(String path) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }
    }
}
