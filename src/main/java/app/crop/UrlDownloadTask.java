/*
 * Downloads a URL into the app's files directory under fileName and passes the file to the
 * callback's loadMedia. Without an active network it loads an existing copy instead and downloads
 * nothing. The body is streamed into a ".part" file, which is renamed over the target only after
 * the whole stream has been read. On any failure the error is reported and an existing copy is
 * loaded. The finally block closes the stream and the file, disconnects, and deletes the part
 * file.
 */
package app.crop;

import reporting.ErrorReporter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UrlDownloadTask implements Runnable {
    public final MediaContentView callback;
    public final Context context;
    public final String fileName;
    public final String url;

    public UrlDownloadTask(MediaContentView callback, Context context, String fileName, String url) {
        this.callback = callback;
        this.context = context;
        this.fileName = fileName;
        this.url = url;
    }

    @Override
    public final void run() {
        FileOutputStream file = null;
        File partFile = null;
        HttpURLConnection connection = null;
        BufferedInputStream stream = null;
        // The final location, which the offline and failure fallbacks also use.
        File saveFile = new File(this.context.getFilesDir(), this.fileName);

        try {
            Context context = this.context;
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // isConnectedOrConnecting also accepts a network that is still connecting.
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

            // Offline: fall back to a previously downloaded copy
            if (! isConnected) {
                if (saveFile.exists()) {
                    this.callback.loadMedia(saveFile);
                } else {
                    saveFile.delete();
                }

                return;
            }

            // The download goes to a separate file, so an earlier copy stays intact until it completes.
            partFile = new File(this.context.getFilesDir(), this.fileName + ".part");
            file = new FileOutputStream(partFile);

            URL url = new URL(this.url);
            connection = (HttpURLConnection) url.openConnection();
            byte[] buffer = new byte[1024];
            stream = new BufferedInputStream(connection.getInputStream());

            int count;

            // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the stream.
            while ((count = stream.read(buffer)) > 0) {
                file.write(buffer, 0, count);
            }

            // Closed before the rename, so every byte is written to the part file first.
            file.close();
            // renameTo reports failure by returning false. That is turned into an exception so the
            // failure path and its fallback run.
            if (!partFile.renameTo(saveFile)) {
                throw new IOException("Could not replace " + saveFile);
            }

            this.callback.loadMedia(saveFile);
        } catch (Exception e) {
            // A failed download is reported, and a previously downloaded copy still plays.
            ErrorReporter.getInstance().reportError(e);
            if (saveFile.exists()) {
                this.callback.loadMedia(saveFile);
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e3) {
                    ErrorReporter.getInstance().getClass();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (file != null) {
                try {
                    file.close();
                } catch (Exception e2) {
                    ErrorReporter.getInstance().getClass();
                }
            }
            if (partFile != null) {
                // After a successful rename the part file no longer exists, so this only removes
                // partial downloads.
                partFile.delete();
            }
        }
    }
}
