/*
 * Copies an image from the app's files directory into the device's shared Pictures collection. On
 * Android 10 (Q) and later it inserts a JPEG entry through MediaStore and streams the bytes into
 * it. On older versions it copies the file into the public Pictures directory and asks the media
 * scanner to index it. The task does nothing when the source file is missing, and failures are
 * only printed.
 */
package app.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

import app.device.FileUtils;

import files.FileCopy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ImageGallerySaver implements Runnable {
    public final PSCProjectFolderActivity activity;
    public final String sourcePath;
    public final String fileName;

    public ImageGallerySaver(final PSCProjectFolderActivity activity,
                      final String name,
                      final String sourcePath) {
        this.activity = activity;
        this.sourcePath = sourcePath;
        this.fileName = name;
    }

    @Override
    public final void run() {
        // The source path is appended to the files directory path as is, so it must supply its own
        // leading separator.
        final File fileDirectory = new File(FileUtils.getFilesDirPath() + this.sourcePath);
        // Without a given name, the file is named from System.currentTimeMillis() with a .jpg
        // suffix.
        final String fileName = ((this.fileName != null) ? this.fileName : System.currentTimeMillis() + ".jpg");

        if (!fileDirectory.exists()) {

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            final ContentResolver resolver = activity.getContentResolver();
            final ContentValues contentValues = new ContentValues();
            // The entry is typed as JPEG and placed under Pictures whatever the source file's
            // actual format.
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            OutputStream fos = null;

            try {

                fos = resolver.openOutputStream(imageUri);
                final FileInputStream input = new FileInputStream(fileDirectory);
                try {
                    final byte[] buffer = new byte[4096];
                    while (true) {
                        final int read = input.read(buffer);
                        if (-1 == read) {
                            break;
                        }
                        fos.write(buffer, 0, read);
                    }
                } finally {
                    input.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A failed copy removes the half-written MediaStore entry so no broken image is
                // left in the collection.
                if (imageUri != null) {
                    resolver.delete(imageUri, null, null);
                }
            } finally {
                // The output stream is closed after both a successful and a failed copy; a failure
                // to close is only printed.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            File imageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }

            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + fileName;

            File destFile = new File(filePath);

            try {

                FileCopy.copyFile(fileDirectory, destFile);
                // Scanning the copied file makes it visible to gallery apps on versions that do
                // not use the MediaStore insert path.
                MediaScannerConnection.scanFile(activity, new String[]{destFile.toString()}, null, null);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
