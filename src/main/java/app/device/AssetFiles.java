/*
 * Maps asset file names to paths under an _psc_assets folder in the app's files directory,
 * creating folders as they are needed. initAssetsDir must run before the other methods, because
 * getAssetsDir reads the context from the static cacheStore that it sets up. getCachedPath hashes
 * the name and stores the file two folder levels deep, using the hash's last characters. getFile
 * wraps that path in a File.
 */
package app.device;

import app.context.AppContext;
import storage.FileStore;
import util.MapUtils;

import android.annotation.SuppressLint;
import android.app.Application;

import java.io.File;

public final class AssetFiles {
    @SuppressLint("StaticFieldLeak") public static FileStore cacheStore;

    public static File getFile(String fileName) {
        return new File(getCachedPath(fileName));
    }

    public static String getAssetsDir() {
        return cacheStore.context.getFilesDir().getAbsolutePath() + File.separator + "_psc_assets";
    }

    public static String getCachedPath(String fileName) {
        String hash = MapUtils.hash(fileName);
        // Files are spread over sub-folders named after the last characters of their hash
        String firstDir = hash.substring(hash.length() - 1);
        // Example: a hash ending in abc gives firstDir c and secondDir ab, so the file is
        // _psc_assets/c/ab/ followed by the full hash. A hash shorter than three characters would
        // make substring throw.
        String secondDir = hash.substring(hash.length() - 3, hash.length() - 1);
        String cachePath = getAssetsDir() + File.separator + firstDir + File.separator + secondDir;
        if(!new File(cachePath).exists()) {
            FileStore.createDirectory(cachePath);
        }

        return cachePath + File.separator + hash;
    }

    public static void initAssetsDir() {
        Application p_application = AppContext.getApplication();
        // The store is created only once, and later calls reuse it.
        if(cacheStore == null) {
            cacheStore = new FileStore(p_application);
        }

        String cachedPath = getAssetsDir();
        if(!new File(cachedPath).exists()) {
            cachedPath = getAssetsDir();
            FileStore.createDirectory(cachedPath);
        }
    }
}
