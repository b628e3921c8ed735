// Stand-in for the beacon library's Beacon (an AltBeacon-style library, not served here): one
// beacon seen by a scan, with its identifiers and estimated distance.
package beacon;

import java.util.List;

public class Beacon {
    public final int serviceUuid;
    public final int beaconTypeCode;
    public final String name;
    public final List<Identifier> identifiers;
    public final double distance;

    public Beacon(int serviceUuid, int beaconTypeCode, String name, List<Identifier> identifiers, double distance) {
        this.serviceUuid = serviceUuid;
        this.beaconTypeCode = beaconTypeCode;
        this.name = name;
        this.identifiers = identifiers;
        this.distance = distance;
    }

    /** Metres, estimated from the signal strength. */
    public double getDistance() {
        return distance;
    }
}
