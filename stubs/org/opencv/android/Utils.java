// Stand-in for OpenCV's Android Utils (its Android natives have no JVM build): copies an 8-bit
// grey, RGB or RGBA Mat into an ARGB_8888 Bitmap of the same size.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

public class Utils {

    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int channels = mat.channels();
        int width = mat.cols();
        int height = mat.rows();
        byte[] bytes = new byte[width * height * channels];
        mat.get(0, 0, bytes);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int o = i * channels;
            int r = bytes[o] & 0xff;
            int g = channels >= 3 ? bytes[o + 1] & 0xff : r;
            int b = channels >= 3 ? bytes[o + 2] & 0xff : r;
            int a = channels == 4 ? bytes[o + 3] & 0xff : 0xff;
            pixels[i] = a << 24 | r << 16 | g << 8 | b;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
