// Stand-in for the legacy Mapbox Android SDK's tile layer read from a file (the SDK is not served
// here): an MBTiles file (SQLite: metadata bounds, center, minzoom, maxzoom; tiles in TMS rows) or
// a folder of {z}/{x}/{y}.png tiles.
package layers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import geo.BoundingBox;
import geo.LatLng;

public class MapLayer {
    public final File file;
    public SQLiteDatabase db;
    public BoundingBox boundingBox = new BoundingBox(85.05112878, 180, -85.05112878, -180);
    public LatLng center = null;
    public float minZoom = 0;
    public float maxZoom = 22;

    public MapLayer(File file) {
        this.file = file;
        if (file.isFile()) {
            try {
                db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                try (Cursor c = db.rawQuery("SELECT name, value FROM metadata", null)) {
                    while (c.moveToNext()) metadata(c.getString(0), c.getString(1));
                }
            } catch (RuntimeException e) {
                db = null;
            }
        }
    }

    private void metadata(String name, String value) {
        String[] v = value == null ? new String[0] : value.split(",");
        if ("bounds".equals(name) && v.length == 4) {
            boundingBox = new BoundingBox(Double.parseDouble(v[3]), Double.parseDouble(v[2]), Double.parseDouble(v[1]), Double.parseDouble(v[0]));
        } else if ("center".equals(name) && v.length >= 2) {
            center = new LatLng(Double.parseDouble(v[1]), Double.parseDouble(v[0]));
        } else if ("minzoom".equals(name)) {
            minZoom = Float.parseFloat(value);
        } else if ("maxzoom".equals(name)) {
            maxZoom = Float.parseFloat(value);
        }
    }

    /** The layer's centre: its metadata's, else its bounds'. */
    public LatLng getCenterCoordinate() {
        return center != null ? center : boundingBox.getCenter();
    }

    /** The tile at column x, row y (from the top) of zoom z, or null. */
    public Bitmap getTile(int z, int x, int y) {
        if (db == null) {
            File tile = new File(file, z + "/" + x + "/" + y + ".png");
            return tile.isFile() ? BitmapFactory.decodeFile(tile.getPath()) : null;
        }
        try (Cursor c = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[]{String.valueOf(z), String.valueOf(x), String.valueOf((1 << z) - 1 - y)})) {
            if (!c.moveToFirst()) return null;
            byte[] data = c.getBlob(0);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
    }
}
