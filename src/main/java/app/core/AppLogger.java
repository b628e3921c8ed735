/*
 * Static logging front end that writes to Android's Log only when a message's priority reaches a
 * shared threshold, plus helpers that unpack a zip entry into the asset cache and turn a pending
 * result into notification data. Entries whose names end in .zip under an extracts or textures
 * folder are buffered and expanded as nested archives. All other entries are URL-decoded and
 * copied byte for byte. Both paths reject names with a ".." segment before any file is written.
 */
package app.core;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.device.AssetFiles;
import archive.ZipExtractor;
import async.PendingResult;
import async.ResultMapper;
import reporting.ErrorReporter;
import notifications.NotificationData;
import streams.BufferSizes;
import files.FileCopy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

public final class AppLogger implements ResultMapper {

    public static final AppLogger INSTANCE = new AppLogger();

    /**
     * Process-wide threshold shared by every logging method; messages below it are dropped, so the
     * default passes warnings and errors but not info, debug or verbose.
     */
    public static int level = Log.WARN;
    public static LogSink delegate;

    public static void debug(final String tag, final String message) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, message);
        }
    }

    public static void error(final String tag, final String message, final Throwable e) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, message, e);
        }
    }

    public static void error(final String tag, final String message) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, message);
        }
    }

    public static void info(final String tag, final String message) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, message);
        }
    }

    public static void info(final String tag, final String message, final Exception e) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, message, e);
        }
    }

    public static void verbose(final String tag, final String message) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, message);
        }
    }

    public static void verbose(final String tag, final String message, final Exception e) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, message, e);
        }
    }

    public static void warn(final String tag, final String message) {
        if (isLoggable(Log.WARN)) {
            Log.w(tag, message);
        }
    }

    public static void warn(final String tag, final String message, final Exception e) {
        if (isLoggable(Log.WARN)) {
            Log.w(tag, message, e);
        }
    }

    /**
     * Android priority constants grow from VERBOSE to ERROR, so with the threshold at WARN a WARN
     * or ERROR call passes and an INFO call fails.
     */
    public static boolean isLoggable(final int level) {
        return AppLogger.level <= level;
    }

    public void extractZipEntry(final InputStream stream, final ZipEntry entry) throws IOException {
        final String entryName = entry.getName();

        // The whole name must match, e.g. "data/textures/pack.zip" takes this branch while
        // "textures/pack.txt" does not.
        final Matcher isArchiveMatcher = Pattern.compile(".*(extracts|textures)/(.+)\\.zip").matcher(entryName);

        if (isArchiveMatcher.matches()) {
            final String localPath = AssetFiles.getCachedPath(requireRelativeEntryName(entryName));
            // The archive is read once, so the retry without a charset starts from its beginning.
            final ByteArrayOutputStream archive = new ByteArrayOutputStream();
            final byte[] buffer = new byte[BufferSizes.DEFAULT_SIZE];
            int count = 0;
            while (-1 != (count = stream.read(buffer))) {
                archive.write(buffer, 0, count);
            }
            try {
                final Charset utf8 = StandardCharsets.UTF_8;
                // UTF-8 is tried first for the inner entry names; on any exception the buffered
                // archive is extracted again with a null charset instead.
                ZipExtractor.extract(new ByteArrayInputStream(archive.toByteArray()), new File(localPath), utf8);
            } catch (final Exception e) {
                ZipExtractor.extract(new ByteArrayInputStream(archive.toByteArray()), new File(localPath), null);
            }
            ErrorReporter.getInstance().getClass();
        } else {
            // The name is URL-decoded before the check, so an encoded "%2E%2E/x" becomes "../x"
            // and is rejected rather than passing through.
            final String localPath = AssetFiles.getCachedPath(requireRelativeEntryName(URLDecoder.decode(entryName, "UTF-8")));
            try {
                try {
                    // Output is closed in the inner finally and the input in the outer one, so
                    // both are released even when a read or write fails.
                    final OutputStream outputStream = FileCopy.openOutputStream(new File(localPath));
                    try {
                        final int size = BufferSizes.DEFAULT_SIZE;
                        final byte[] bytes = new byte[4096];
                        int count = 0;
                        while (-1 != (count = stream.read(bytes))) {
                            outputStream.write(bytes, 0, count);
                        }
                    } finally {
                        BufferSizes.close(outputStream);
                    }
                } finally {
                    BufferSizes.close(stream);
                }
                ErrorReporter.getInstance().getClass();
            } catch (final IOException e) {
                ErrorReporter.getInstance().getClass();
                // The IOException is rethrown so the caller still sees the failed copy.
                throw e;
            }
        }

    }

    private static String requireRelativeEntryName(final String name) throws IOException {
        // Splitting on both slash and backslash catches "a\..\b" as well as "a/../b", while a name
        // like "a..b" passes because no segment is exactly "..".
        for (final String segment : name.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                throw new IOException("Zip entry name points outside the cache directory: " + name);
            }
        }
        return name;
    }

    @Override
    public Object parseNotification(final PendingResult result) {
        // Expects the result to be a Bundle carrying an Intent under "notification_data"; a
        // missing Intent yields null instead of a NotificationData.
        final Intent intent = (Intent) ((Bundle) result.getResult()).getParcelable("notification_data");

        return intent != null ? new NotificationData(intent) : null;
    }
}
