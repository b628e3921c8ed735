/*
 * File helpers on plain java.io streams. copy streams one file into another through a buffer,
 * creating the destination's folders first. delete removes a file or a whole folder tree, depth
 * first. copyFile, deleteDir and deleteFile just delegate to these.
 */
package files;

import streams.BufferSizes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File copy, open and delete helpers. */
public final class FileCopy {

    public static FileInputStream openInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    /** Opens the file for writing, creating its parent folders first. */
    public static FileOutputStream openOutputStream(File file) throws IOException {
        File parent = file.getParentFile();
        // This throws only if mkdirs fails and the folder still does not exist, so a folder
        // created at the same moment elsewhere still passes.
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Cannot create folder " + parent);
        }
        return new FileOutputStream(file);
    }

    /**
     * Overwrites the destination. The nested finally blocks close the output and then the input
     * even when a read or write throws; if the output cannot be opened, the input is still closed.
     */
    public static void copy(File source, File destination) throws IOException {
        InputStream in = openInputStream(source);
        try {
            OutputStream out = openOutputStream(destination);
            try {
                byte[] buffer = new byte[BufferSizes.DEFAULT_SIZE];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        copy(source, destination);
    }

    /** Deletes the file, or the folder with everything in it. */
    public static void delete(File file) {
        // listFiles gives null for a plain file or an unreadable folder, which ends the recursion.
        // Children go first because a folder must be empty before it can be deleted; the result of
        // each delete is not checked.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void deleteDir(File dir) {
        delete(dir);
    }

    public static void deleteFile(File file) {
        delete(file);
    }
}
