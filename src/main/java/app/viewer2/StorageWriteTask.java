/*
 * A Runnable that carries out LocalStorage.save for one key. It serialises the value with the
 * storage's ObjectMapper and writes the bytes to that key's file, or deletes the file when the
 * value is null, so a later load returns null.
 */
package app.viewer2;

import android.util.Log;

import app.device.AssetFiles;
import app.device.FileUtils;

import reporting.ErrorReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class StorageWriteTask implements Runnable {
    public final LocalStorage storage;
    public final String key;
    public final Object value;


    public final void run() {
        try {
            // Must match the path LocalStorage.load reads, which is built the same way.
            String filename = FileUtils.getFilesDirPath() + File.separator + ".__psc_" + key;
            byte[] data;
            if (value != null) {
                // Serialisation happens before the file is opened, so a value Jackson cannot write
                // leaves the existing file untouched.
                data = storage.mapper.writeValueAsBytes(value);
                AssetFiles.cacheStore.getClass();
                // Opening truncates the file, so a write that fails midway leaves a partial file
                // that load may fail to parse, returning null.
                try (FileOutputStream outputStream = new FileOutputStream(new File(filename))) {

                    outputStream.write(data);
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    Log.e("Storage", "Failed create file", e);
                }
            } else {
                AssetFiles.cacheStore.getClass();
                new File(filename).delete();
            }
        } catch (Exception e2) {
            // Any failure, serialisation included, is logged; save does not report it to the caller.
            ErrorReporter.getLogger().getClass();
            Log.e("Storage", "Failed to save value", e2);
        }

    }

    public StorageWriteTask(final LocalStorage storage, final String key, final Object value) {
        this.storage = storage;
        this.key = key;
        this.value = value;
    }
}
