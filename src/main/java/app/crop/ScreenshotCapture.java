/*
 * Takes a bitmap of a ShadowLayout unit, found through the unit manager, either with PixelCopy
 * from the current activity's window or from the view's drawing cache. The bitmap is handed
 * through an AsyncResult to a callback that writes it as a JPEG. The PixelCopy branch resolves
 * that result later through PixelCopyCallback, while the drawing cache branch resolves it
 * synchronously, before the callback is attached with then. After a successful write, the callback
 * adds the file to the local resources map, saves that map and evaluates a script call carrying
 * the file path and its generated id.
 */
package app.crop;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import task.AsyncResult;
import task.ResultCallback;
import app.core.EventStringBuilder;
import app.device.ActivityHelper;
import app.device.FileUtils;
import app.device.PixelCopyCallback;
import app.session.ShortIdGenerator;

import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import element.Element;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Captures the unit named by viewId as a JPEG in the files directory, registers it as a local
 * image resource and passes its path to the script's 'capturedPhoto' function. The result arrives
 * asynchronously through pendingBitmap.
 */
public final class ScreenshotCapture extends BaseWidget {
    public String viewId = null;

    public ScreenshotCapture(final Context context) {
        super(context);
    }

    /**
     * Does nothing when viewId is null or the unit is not a ShadowLayout.
     */
    public final void capture() {
        if (this.viewId != null) {
            final Element unit = ((UnitManager)this.manager).getUnit(this.viewId);
            if (unit instanceof ShadowLayout) {
                final ShadowLayout view = (ShadowLayout)unit;
                final AsyncResult<Bitmap> pendingBitmap = new AsyncResult<Bitmap>();
                final Window window = ActivityHelper.getCurrentActivity().getWindow();
                // EXACTLY makes the measured size equal the current laid-out width and height.
                view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
                // These are the view's measured bounds in window coordinates, used as the
                // PixelCopy source rect. For example, a view at (10, 40) measured 200 by 100 gives
                // left 10, top 40, right 210 and bottom 140.
                final int[] array = new int[2];
                view.getLocationInWindow(array);
                final int n = array[0];
                final int n2 = array[1];
                final int n3 = array[0] + view.getMeasuredWidth();
                final int n4 = array[1];
                final int n5 = view.getMeasuredHeight();
                final Rect r3 = new Rect(n, n2, n3, n5 + n4);
                final Rect r4 = new Rect();
                // r4 receives the window's visible display frame, and the branch below checks that
                // it contains r3.
                view.getWindowVisibleDisplayFrame(r4);

                // PixelCopy only works for a view fully inside the visible frame; otherwise use the drawing cache.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && r4.contains(r3)) {
                    // The destination has the measured size, so it matches r3's width and height.
                    final Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

                    try {
                        // PixelCopyCallback gets both pendingBitmap and the destination bitmap,
                        // and the copy result is delivered on a main-looper handler.
                        final PixelCopyCallback listener = new PixelCopyCallback(pendingBitmap, bitmap);
                        PixelCopy.request(window, r3, bitmap, listener, new Handler(Looper.getMainLooper()));
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // Lays the view out again at its current x and y (getX and getY include
                    // translation) with its measured size, so the drawing cache is built at that
                    // size.
                    final int n6 = (int)view.getX();
                    final int n7 = (int)view.getY();
                    final int n8 = (int)view.getX();
                    final int n9 = view.getMeasuredWidth();
                    final int n10 = (int)view.getY();
                    final int n11 = view.getMeasuredHeight();
                    view.layout(n6, n7, n8 + n9, n10 + n11);
                    view.setDrawingCacheEnabled(true);
                    view.buildDrawingCache(true);
                    // The cache bitmap is copied before the cache is disabled, because disabling
                    // it destroys the cache.
                    final Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
                    view.setDrawingCacheEnabled(false);
                    pendingBitmap.resolve(bitmap);
                }

                // Runs once the bitmap is available. A null bitmap ends here without writing
                // anything.
                pendingBitmap.then(new ResultCallback() {
                    @Override
                    public final void onResult(final Object o) {
                        final Bitmap bitmap = (Bitmap)o;
                        if (bitmap != null) {
                            // The relative name is a separator, a random short id and .jpg; for
                            // example, id abc gives /abc.jpg. That relative string becomes both
                            // the resource url and the script argument, and the files directory is
                            // prepended only for the file on disk.
                            final String name = ShortIdGenerator.randomId();
                            final StringBuilder sb = new StringBuilder();
                            sb.append(File.separator);
                            sb.append(name);
                            sb.append(".jpg");
                            final String string = sb.toString();
                            final StringBuilder sb2 = new StringBuilder();
                            sb2.append(FileUtils.getFilesDirPath());
                            sb2.append(string);
                            final File file = new File(sb2.toString());
                            // Creates missing parent directories; the result of mkdirs is not
                            // checked.
                            file.getParentFile().mkdirs();
                            final Boolean value = Boolean.FALSE;

                            // b is TRUE only when JPEG compression at quality 90, the flush and
                            // the close all complete. The finally block closes the stream even
                            // when compress or flush throws, and either caught exception leaves b
                            // FALSE.
                            Boolean b;
                            try {
                                final OutputStream outputStream = new FileOutputStream(file);
                                try {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                                    outputStream.flush();
                                } finally {
                                    outputStream.close();
                                }
                                b = Boolean.TRUE;
                            } catch (FileNotFoundException ex3) {
                                ex3.printStackTrace();
                                b = value;
                            } catch (final IOException ex2) {
                                ex2.printStackTrace();
                                b = value;
                            }

                            if (b) {
                                // Reads the stored resource map, adds an entry keyed by the id
                                // with the relative url and type image, and writes the whole map
                                // back.
                                final HashMap<String, HashMap<String, String>> fromFiles = FileUtils.getLocalResources();
                                final HashMap<String, String> value2 = new HashMap<>();
                                value2.put("url", string);
                                value2.put("type", "image");
                                fromFiles.put(name, value2);
                                FileUtils.saveLocalResources(fromFiles);
                                final RenderManager manager = ScreenshotCapture.this.manager;
                                // Builds window.core.triggerFunction('<proxyId>', 'capturedPhoto',
                                // ['<relative path>', followed by the text EventStringBuilder adds
                                // from the id and the closing '])'. The script is evaluated with a
                                // null callback.
                                final StringBuilder sb4 = new StringBuilder();
                                sb4.append("window.core.triggerFunction('");
                                sb4.append(ScreenshotCapture.this.proxyId);
                                sb4.append("', 'capturedPhoto', ['");
                                sb4.append(string);
                                sb4.append("', '");
                                ((UnitManager)manager).evaluateScript(EventStringBuilder.build(sb4, name, "'])"), null);
                            }
                        }
                    }
                });
            }
        }
    }
}
