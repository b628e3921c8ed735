/*
 * A read-only ContentProvider that maps URIs onto files in a local cache directory. resolveFile
 * parses a path of the form "/<n>/<rest>". The last n characters of rest are a relative file name,
 * and the part before them is a URL that AssetFiles.getCachedPath turns into a directory. The
 * result is kept only if it stays inside that directory. getType and openFile both go through
 * resolveFile, and the other provider operations do nothing.
 */
package com.dratazo.sdk.core.misc.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import app.device.AssetFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlFileProvider extends ContentProvider {

    public static final Pattern pathPattern = Pattern.compile("/([0-9]+)/(.+)");

    @Override
    public final boolean onCreate() {
        return true;
    }

    public static String resolveFile(Uri uri) {
        Matcher m = pathPattern.matcher(uri.getPath());
        // Returned whenever parsing or the containment check fails.
        String path = "//not_found";

        if (m.find()) {
            MatchResult result = m.toMatchResult();

            // The leading number gives the length of the file part at the end of the path
            int lockLength = Integer.parseInt(result.group(1));
            String filePath = result.group(2);

            int offset = filePath.length() - lockLength;
            // A count longer than the whole remaining path yields not found.
            if (lockLength < 0 || offset < 0) {
                return path;
            }

            String url = filePath.substring(0, offset);

            url = url.replace("-extract/", ".zip");
            // Puts back the second slash after the scheme, for a path that holds only one there.
            url = url.replaceAll("(https?):/([^/])", "$1://$2");

            String directory = AssetFiles.getCachedPath(url);

            String resolved = "//" + directory + "/" + filePath.substring(filePath.length() - lockLength);
            // Canonical paths resolve ".." and symbolic links, so a file part such as "../x" that
            // leaves the directory gives not found.
            if (isInsideDirectory(new File("//" + directory), new File(resolved))) {
                path = resolved;
            }
        }

        return path;
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/cache/abcd" from passing as inside
            // "/cache/abc".
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public final String getType(@NonNull Uri uri) {
        String path = resolveFile(uri);
        String extension = null;

        // The not-found path has no dot, so it gets a null type.
        int i = path.lastIndexOf('.');
        if (i > 0) {
            extension = path.substring(i + 1);
        }

        if (extension != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return null;
    }

    @Override
    public final ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode)
            throws FileNotFoundException {
        // The requested mode is ignored, and the file always opens read-only. The not-found path
        // makes open throw FileNotFoundException.
        File file = new File(resolveFile(uri));

        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public final Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Queries are not supported. Likewise, insert returns null and delete and update report 0
        // rows.
        return null;
    }

    @Override
    public final Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
