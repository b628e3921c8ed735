/*
 * Runs a beacon scan on command and forwards ranged beacons to the current user's channel over the
 * publication socket. handleCommand starts or stops a BeaconScanner, and a startDetect also arms a
 * DetectTimeoutTask on the main-looper handler that stops scanning once 60 seconds pass without a
 * newer startDetect. Each ranging callback, at most once per 2 seconds, filters the beacons, wraps
 * them in a beacon status message and emits it as an echo addressed to the user's id. The scanner,
 * the handler and the two timestamps are shared between these paths.
 */
package app.viewer2;

import android.os.Handler;
import android.os.Looper;

import app.device.JsonUtil;
import app.listener.BeaconScanner;
import app.publication3.PublicationChannelClient;
import app.publication3.SocketClient;

import beacon.Beacon;
import beacon.BeaconListener;

import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;

import app.context.AppContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public final class BeaconDetector implements BeaconListener {
    public static BeaconDetector instance = null;
    public BeaconScanner scanner = null;
    /**
     * -1 means no timeout task is pending; any other value is the time of the latest startDetect,
     * which DetectTimeoutTask measures against.
     */
    public long lastDetectStartTime = -1;
    /**
     * Time of the last report; -1 makes the first ranging callback always pass the 2-second
     * throttle.
     */
    public long lastBeaconReportTime = -1;
    public Handler handler = new Handler(Looper.getMainLooper());

    public final void handleCommand(HashMap command) {
        if (command != null && command.get("action") != null) {
            String action = (String) command.get("action");

            if (action != null) {
                if (action.equals("startDetect")) {

                    // The scanner is created once and reused, so later startDetect commands only
                    // call start on it again.
                    if (scanner == null) {
                        scanner = new BeaconScanner(AppContext.getContext());
                        scanner.scanListener = this;
                    }

                    scanner.start();

                    // Only the first startDetect after a timeout arms a task; later ones just move
                    // lastDetectStartTime forward, which the pending task reads when it runs.
                    if (lastDetectStartTime == -1) {
                        handler.postDelayed(new DetectTimeoutTask(), 60000);
                    }

                    lastDetectStartTime = System.currentTimeMillis();
                } else if (action.equals("stopDetect")) {
                    if (scanner != null) {
                        scanner.stop();
                    }
                }
            }
        }
    }

    @Override
    public final void onBeaconsRanged(Collection collection) {
        // Throttle: after a report at 10000 ms, a callback at 11500 ms is dropped and one at 12001
        // ms is sent. The timestamp is updated before the user check, so a call with no user still
        // counts.
        if ((System.currentTimeMillis() - lastBeaconReportTime) > 2000) {
            PSCUser user = PSCViewer.getInstance().getCurrentUser();

            lastBeaconReportTime = System.currentTimeMillis();
            if (user != null) {
                String userId = user.getId();

                ArrayList<HashMap> detectedBeacons = new ArrayList<>();
                HashMap beaconDetectMessage = new HashMap();

                Iterator it = collection.iterator();

                while (it.hasNext()) {
                    Beacon beacon = (Beacon) it.next();

                    // Only beacons with service UUID 65194 and type code 0 are reported, and each
                    // must carry at least two identifiers or get(1) throws.
                    if (beacon.serviceUuid == 65194 && beacon.beaconTypeCode == 0) {
                        HashMap beaconDict = new HashMap();

                        beaconDict.put("name", beacon.name);
                        beaconDict.put("id1", beacon.identifiers.get(0).getValue());
                        beaconDict.put("id2", beacon.identifiers.get(1).getValue());
                        beaconDict.put("distance", beacon.getDistance());

                        detectedBeacons.add(beaconDict);
                    }
                }

                beaconDetectMessage.put("action", "status");
                beaconDetectMessage.put("beacons", detectedBeacons);

                HashMap message = new HashMap();

                message.put("key", "beacon");
                message.put("data", beaconDetectMessage);

                SocketClient client = PublicationChannelClient.getInstance();
                String json = JsonUtil.toJson(message, null);
                if (json != null) {
                    HashMap echo = new HashMap();
                    // The echo is addressed to a set holding only the current user's id.
                    TreeSet channels = new TreeSet();
                    channels.add(userId);
                    echo.put("channels", channels);
                    echo.put("message", json);
                    client.emit("echo", echo);
                }
            }
        }
    }

    public final class DetectTimeoutTask implements Runnable {
        @Override
        public final void run() {
            // Example: starts at 0 and 30000 ms; the check at 60000 ms sees 30000 ms elapsed and
            // reposts, and the check at 120000 ms sees 90000 ms and stops.
            if ((System.currentTimeMillis() - lastDetectStartTime) > 60000) {
                // Reset before stopping so the next startDetect arms a new timeout task.
                lastDetectStartTime = -1;

                HashMap command = new HashMap();

                command.put("action", "stopDetect");
                handleCommand(command);
            } else {
                handler.postDelayed(this, 60 * 1000);
            }
        }
    }


}
