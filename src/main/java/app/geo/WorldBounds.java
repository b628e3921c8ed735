/*
 * Exposes one shared box spanning all latitudes and longitudes.
 */
package app.geo;

import geo.BoundingBox;

public interface WorldBounds {
    BoundingBox world = new BoundingBox(90.0, 180.0, -90.0, -180.0);
}
