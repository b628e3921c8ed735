/*
 * Persists values as JSON files named after a key in the app's files directory. load builds the
 * path and deserialises the file with the shared Jackson ObjectMapper, returning null when the
 * file is absent or reading fails. save hands a StorageWriteTask to MainThreadExecutor.executor,
 * which writes or deletes that same path with this instance's mapper.
 */
package app.viewer2;

import app.device.FileUtils;
import app.device.MainThreadExecutor;

import streams.BufferSizes;
import files.FileCopy;

import reporting.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class LocalStorage {
    public static LocalStorage instance = null;
    public ObjectMapper mapper;

    public static LocalStorage getInstance() {
        if (instance == null) {
            instance = new LocalStorage();
        }
        return instance;
    }

    public LocalStorage() {
        mapper = new ObjectMapper();
        // Keep the output target open after the generator is done writing
        mapper.getFactory().configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
    }

    public final Object load(final Class type, final String key) {
        // The path is the files dir, a separator, ".__psc_" and the key; StorageWriteTask builds
        // it the same way, so the two must change together.
        String filename = FileUtils.getFilesDirPath() + File.separator + ".__psc_" + key;
        File file = new File(filename);
        return readObject(file, type);
    }

    public final void save(final Object value, final String key) {
        Runnable task = new StorageWriteTask(this, key, value);
        MainThreadExecutor.executor.execute(task);
    }

    public final Object readObject(final File file, final Class type) {
        try {
            if (file != null && file.exists()) {
                FileInputStream stream = null;
                byte[] data;
                try {
                    stream = FileCopy.openInputStream(file);
                    data = BufferSizes.readBytes(stream, file.length());
                } finally {
                    BufferSizes.closeQuietly(stream);

                }
                // Parsing runs after the stream is closed, on the bytes already read; a parse
                // failure lands in the catch and yields null.
                return this.mapper.readValue(data, type);
            } else {
                return null;
            }
        } catch (Exception e) {
            ErrorReporter.getLogger().getClass();
            return null;
        }
    }
}
