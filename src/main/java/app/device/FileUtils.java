/*
 * File helpers: a per-publication map of local resources stored in LocalStorage, reading a text
 * asset from the graphql folder, the files directory path, and a recursive directory size.
 * getLocalResources and saveLocalResources both use the key built from the current session's
 * publication id plus -localResources. They therefore only address the same data while the same
 * session stays current.
 */
package app.device;

import android.app.Application;

import app.publication.PublicationSession;
import app.viewer2.LocalStorage;
import app.context.AppContext;
import reporting.ErrorReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public final class FileUtils {
    public static HashMap<String, HashMap<String, String>> getLocalResources() {
        PublicationSession session = app.publication.PublicationCache.getInstance().getCurrentSession();
        if(session != null) {
            Object resources = LocalStorage.getInstance().load(HashMap.class, session.publicationId + "-localResources");
            // A null or non-HashMap stored value is replaced by a new empty map, which is not
            // saved until saveLocalResources is called.
            return !(resources instanceof HashMap) ? new HashMap<String, HashMap<String, String>>() : ((HashMap<String, HashMap<String, String>>) resources);
        } else {
            return new HashMap<String, HashMap<String, String>>();
        }
    }

    public static String readGraphqlAsset(Application p_application, String resourceName) {
        try {
            StringBuilder queryBuilder = new StringBuilder();
            InputStream stream = p_application.getAssets().open("graphql/" + resourceName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            String line;
            while((line = reader.readLine()) != null) {
                // readLine strips line endings, so a \n is added back after every line, including
                // the last one.
                queryBuilder.append(line).append("\n");
            }

            reader.close();
            return queryBuilder.toString();
        } catch (Exception e) {
            ErrorReporter.getInstance().getClass();
            return null;
        }
    }

    public static String getFilesDirPath() {
        return AppContext.getApplication().getFilesDir().getAbsolutePath();
    }

    public static long getDirectorySize(File directory) {
        File[] files = directory.listFiles();
        long totalSize = 0L;
        if(files != null) {
            File[] filesList = files;
            for (File file : filesList) {
                // Subdirectories are summed recursively. When listFiles returns null for a
                // directory, that directory counts as 0.
                totalSize += file.isFile() ? file.length() : getDirectorySize(file);
            }
        }

        return totalSize;
    }

    public static void saveLocalResources(HashMap<String, HashMap<String, String>> resources) {
        PublicationSession session = app.publication.PublicationCache.getInstance().getCurrentSession();
        // Needs a current session, because session is dereferenced without a null check, unlike in
        // getLocalResources.
        LocalStorage.getInstance().save(resources, session.publicationId + "-localResources");
    }
}
