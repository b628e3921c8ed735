/*
 * Content provider whose static initializer records the wall-clock, elapsed-realtime and uptime
 * milliseconds as startupTimes, and creates the initialized flag set to false. Every provider
 * operation does nothing: onCreate returns false, query, getType and insert return null, and
 * delete and update report zero rows.
 */
package app.startup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.core.StartupTimes;

import java.util.concurrent.atomic.AtomicBoolean;

public final class InitProvider extends ContentProvider {

    /** StartupTimes */
    public static StartupTimes startupTimes;

    /** initialized */
    @NonNull public static AtomicBoolean initialized;

    static {
        // Clock values from a moment near the beginning of class initialization
        long wallClockMillis = System.currentTimeMillis();
        // elapsedRealtime counts time spent in deep sleep and uptimeMillis does not, so comparing
        // later readings with both separates time awake from time asleep.
        long elapsedRealtimeMillis = SystemClock.elapsedRealtime();
        long uptimeMillis = SystemClock.uptimeMillis();
        // Retain these "start" values
        startupTimes = new StartupTimes(wallClockMillis, elapsedRealtimeMillis, uptimeMillis);
        initialized = new AtomicBoolean(false);
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
