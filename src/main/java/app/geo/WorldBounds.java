package app.geo;

import app.geometry.BoundingBox;

public interface WorldBounds {
    BoundingBox world = new BoundingBox(90.0, 180.0, -90.0, -180.0);
}
