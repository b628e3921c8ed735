package storage;

import android.content.Context;

import java.io.File;

/**
 * The context whose files directory holds the asset cache (AssetFiles).
 */
public final class FileStore {
    public final Context context;

    public FileStore(Context context) {
        this.context = context;
    }

    /** Creates the directory and any missing parents. */
    public static boolean createDirectory(String path) {
        return new File(path).mkdirs();
    }
}
