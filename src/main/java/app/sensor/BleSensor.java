/*
 * Bridges a BLE detector unit to script events and synchronized properties. dispatchEvent receives
 * inbound values, marker hits, online changes and pair connection changes; it pushes values
 * through the syncable and fires window.core.triggerEvent scripts. setPropertyValue, sendEvent and
 * sendData go the other way, writing to a lowercased characteristic through the detector that
 * getBleDetector fetches from the manager and caches once found. setMarkers keys markers by
 * normalized UUID strings so dispatchEvent can find them. autoRender acts as a pause: outbound
 * writes and value or marker events stop, but online state is still recorded for replay when
 * setAutoRender resumes.
 */
package app.sensor;

import android.content.Context;

import app.ble.BleDetectorView;
import app.ble.BleListener;

import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import app.core.EventStringBuilder;

import app.device.JsonUtil;

import app.context.AppContext;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class BleSensor extends SensorTrigger implements BleListener {

    public BleDetectorView bleDetector = null;

    public String serviceId;

    public ArrayList<UUID> uuids = null;

    /**
     * Last reported online state, starting true; it is kept updated even while paused so
     * setAutoRender can replay it.
     */
    public Boolean online = Boolean.TRUE;

    public BleSensor(Context context) {
        super(context);
    }

    /**
     * type selects the event: 0 is a value for characteristicUuid, 1 is a marker for it, 2 is
     * online state, and 3 is pair connection. value is a Number for 0 and a Boolean for 2 and 3.
     */
    @Override
    public final void dispatchEvent(int type, Object value, String characteristicUuid) {
        boolean isPaused = this.autoRender;
        if (!isPaused && type == 0) {
            // Inbound values clear busy before setValue. setPropertyValue sets it when sending.
            getSyncable().busy = false;
            getSyncable().propagateValue(characteristicUuid, ((Number) value).floatValue(), false, false);
        } else if (!isPaused && type == 1) {
            // Keys in markers are normalized UUID strings from setMarkers, which
            // UUID.toString renders in lowercase. characteristicUuid must be in that form to match.
            Object marker = this.properties.get(characteristicUuid);
            if (marker != null) {
                RenderManager renderManager = this.manager;
                String script = new StringBuilder("window.core.triggerEvent('").append(this.proxyId)
                        .append("', 'MARKER', ['").append(((String) marker).replace("\\", "\\\\").replace("'", "\\'")).append("'])").toString();
                ((UnitManager) renderManager).evaluateScript(script, null);
            }
        } else if (type == 2) {
            if (!isPaused) {
                String event = ((Boolean) value).booleanValue() ? "OBJECT_ONLINE" : "OBJECT_OFFLINE";
                RenderManager renderManager = this.manager;
                String script = EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', '", event, "')");
                ((UnitManager) renderManager).evaluateScript(script, null);
            }
            // Stored regardless of pause, unlike the effects of types 0 and 1, so the value
            // replayed on resume is current.
            this.online = (Boolean) value;
        } else if (type == 3) {
            // Pair connection events fire even while autoRender is set.
            String event = ((Boolean) value).booleanValue() ? "OBJECT_PAIR_CONNECTED" : "OBJECT_PAIR_DISCONNECTED";
            RenderManager renderManager = this.manager;
            String script = EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', '", event, "')");
            ((UnitManager) renderManager).evaluateScript(script, null);
        }
    }

    /**
     * Sends eventData wrapped under key "v" to the lowercased characteristic. Nothing is sent while
     * paused, without a detector, or when JSON conversion returns null.
     */
    public final void sendEvent(String characteristicId, Map eventData) {
        if (!this.autoRender) {
            HashMap message = new HashMap();
            message.put("v", eventData);
            if (getBleDetector() != null) {
                String json = JsonUtil.toJson(message, null);
                if (json != null) {
                    getBleDetector().sendBleMessage(json, characteristicId.toLowerCase(), true);
                }
            }
        }
    }

    @Override
    public final String getServiceUuid() {
        return this.serviceId;
    }

    @Override
    public final ArrayList<UUID> getCharacteristicUuids() {
        return this.uuids;
    }

    @Override
    public final boolean isSupported() {
        // Requires the platform BLE feature plus a detector unit that itself reports BLE support;
        // without a detector the sensor counts as unsupported.
        return AppContext.getInstance().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le") && getBleDetector() != null && getBleDetector().isBleSupported();
    }

    public final BleDetectorView getBleDetector() {
        if (this.bleDetector == null) {
            // The unit named "bleDetector" is fetched from the manager; if it is absent, the field
            // stays null and the lookup repeats on the next call.
            this.bleDetector = (BleDetectorView) ((UnitManager) this.manager).getUnit("bleDetector");
        }
        return this.bleDetector;
    }

    @Override
    public final void setAutoRender(Boolean autoRender) {
        // Captured before super.setAutoRender changes the flag, to detect a paused-to-running
        // transition.
        boolean wasPaused = this.autoRender;
        super.setAutoRender(autoRender);
        // Report the current online state again when resuming
        if (this.rendered && this.attached && wasPaused && !autoRender) {
            dispatchEvent(2, this.online, (String) null);
        }
    }

    @Override
    public final void setPropertyValue(String property, float value, boolean animated) {
        if (!this.autoRender) {
            getSyncable().busy = true;
            try {
                // Parsing only validates the property name: a non-UUID name throws
                // IllegalArgumentException, which is caught and logged, so nothing is sent.
                UUID.fromString(property);
                if (getBleDetector() != null) {
                    // Locale.ENGLISH keeps a period as the decimal separator whatever the device
                    // locale, so 0.5 is sent as "0.50000000".
                    getBleDetector().sendBleMessage(String.format(Locale.ENGLISH, "%.8f", Float.valueOf(value)), property.toLowerCase(), false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void setMarkers(Map<String, Object> map) {
        if (map == null || map.size() <= 0) {
            // A null or empty map discards all markers; otherwise the new entries are added to the
            // existing ones.
            this.properties = new HashMap<>();
            return;
        }
        for (String markerId : map.keySet()) {
            try {
                // Expects data.uid; a missing or non-UUID uid throws, and that marker is skipped
                // while the others still load.
                String uid = (String) ((Map) ((Map) map.get(markerId)).get("data")).get("uid");
                this.properties.put(UUID.fromString(uid).toString(), markerId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void sendData(Object value, String characteristicId) {
        if (!this.autoRender) {
            if (getBleDetector() != null) {
                BleDetectorView bleDetector = getBleDetector();
                String lowerCase = characteristicId.toLowerCase();
                // Values that are neither a String nor a Number send this empty array.
                byte[] bytes = new byte[0];
                if (value instanceof String) {
                    String text = (String) value;
                    // "0x"-prefixed strings are sent as raw hex bytes, others as UTF-8 text
                    if (text.startsWith("0x")) {
                        // Hex example: "0x0aff" yields the bytes 0x0a and 0xff. Digits are read in
                        // pairs, so the count must be even, because an odd count reads past the
                        // end and throws. The prefix check is case-sensitive, so text starting
                        // with "0X" goes out as UTF-8.
                        String hexDigits = text.substring(2);
                        int length = hexDigits.length();
                        bytes = new byte[(length / 2)];
                        for (int i = 0; i < length; i += 2) {
                            bytes[i / 2] = (byte) ((Character.digit(hexDigits.charAt(i), 16) << 4) + Character.digit(hexDigits.charAt(i + 1), 16));
                        }
                    } else {
                        bytes = text.getBytes(Charset.forName("UTF-8"));
                    }
                } else if (value instanceof Number) {
                    int intValue = ((Number) value).intValue();
                    // Big-endian 32-bit encoding of the truncated integer: 258 becomes 00 00 01
                    // 02, and 2.9 is sent as 2.
                    bytes = new byte[]{(byte) (intValue >>> 24), (byte) (intValue >>> 16), (byte) (intValue >>> 8), (byte) intValue};
                }
                bleDetector.sendBleMessage(bytes, lowerCase, false);
            }
        }
    }
}
