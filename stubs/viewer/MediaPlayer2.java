// Stand-in for AndroidPdfViewer's PDFView (not served here), on Android's PdfRenderer: a vertical
// scroll of the document's pages, each drawn to the view's width. Only the members the app calls:
// `player.new Playback(source).play()` opens and shows a document.
package viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import datasource.FileDataSource;

public class MediaPlayer2 extends FrameLayout {
    public final LinearLayout pages;
    public PdfRenderer renderer;

    public MediaPlayer2(Context context) {
        super(context);
        ScrollView scroll = new ScrollView(context);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(pages, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** One document to show. */
    public final class Playback {
        public final FileDataSource source;

        public Playback(FileDataSource source) {
            this.source = source;
        }

        public void play() {
            recycle();
            try {
                renderer = new PdfRenderer(source.open());
                int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
                // Every page is rendered up front on the calling thread into a bitmap at the
                // view's width, with no zoom, whereas AndroidPdfViewer's PDFView renders pages
                // lazily in the background and lets the user zoom.
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    PdfRenderer.Page page = renderer.openPage(i);
                    int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    page.close();
                    ImageView view = new ImageView(getContext());
                    view.setAdjustViewBounds(true);
                    view.setImageBitmap(bitmap);
                    pages.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
            } catch (Exception e) {
                Log.w("MediaPlayer2", "cannot show " + source.file, e);
            }
        }
    }

    public void recycle() {
        pages.removeAllViews();
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }
}
