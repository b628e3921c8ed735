// Stand-in for AndroidPdfViewer's file source (not served here): a PDF document read from a file,
// as viewer.MediaPlayer2 opens it.
package datasource;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

public final class FileDataSource {
    public final File file;

    public FileDataSource(File file) {
        this.file = file;
    }

    public ParcelFileDescriptor open() throws IOException {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
