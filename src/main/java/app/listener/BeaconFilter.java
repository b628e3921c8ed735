package app.listener;

/**
 * A unit that follows one beacon, given by its uuid (namespace) and identifier (instance).
 */
public interface BeaconFilter {
    String getUuid();

    String getIdentifier();

    void onDistance(double distance);

    /**
     * Told when its beacon is the closest one in range; true when the unit took it.
     */
    boolean onClosest();
}
