package app.server;

import app.device.AssetFiles;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Serves the asset cache over http://localhost, for the web and text units' offline pages: the
 * URL path is the file's path in the cache.
 */
public final class LocalServer extends NanoHTTPD {
    public static LocalServer instance;
    /** The port the server listens on, set by start. */
    public static int port;

    public LocalServer() {
        super("localhost", 0);
    }

    @Override
    public void start() throws IOException {
        if (!isAlive()) {
            super.start();
        }
        port = getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            File root = new File(AssetFiles.getAssetsDir()).getCanonicalFile();
            File file = new File(session.getUri()).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(root.getPath() + File.separator)) {
                return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
                        new FileInputStream(file), file.length());
            }
        } catch (IOException e) {
            // answered as not found
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }
}
