// Stand-in for the beacon library's ranging listener (an AltBeacon-style library, not served
// here): told the beacons in range after each scan result.
package beacon;

import java.util.Collection;

public interface BeaconListener {
    void onBeaconsRanged(Collection<Beacon> beacons);
}
