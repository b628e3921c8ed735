/*
 * Turns script run data into a sorted set of asset file names. collectAssetNames walks each list
 * of run-info maps under every key and maps each string "data" value to zero or more names by its
 * suffix; JsCallbackBridge passes the result on to a Callback.
 */
package app.js;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import app.network.HostConfig;

public final class AssetFileCollector extends HostConfig {
    /**
     * Both base methods throw a NullPointerException, so a subclass must override each one it
     * expects to be called.
     */
    public static class Callback {
        public void onSuccess(TreeSet<String> treeSet) {
            throw null;
        };

        public void onError() {
            throw null;
        }
    }

    /**
     * Returns null for null input. Each list entry must be a map, and entries whose "data" is not
     * a string are ignored; the TreeSet sorts the names and drops duplicates.
     */
    public static TreeSet<String> collectAssetNames(Map<String, ArrayList> runInfos) {
        TreeSet<String> treeSet = null;

        if (runInfos != null) {
            String dataValue;
            ArrayList<Map<String, Object>> runEvent;
            treeSet = new TreeSet<String>();
            for (Map.Entry<String, ArrayList> eventsEntry : runInfos.entrySet()) {
                runEvent = eventsEntry.getValue();
                for (Map<String, Object> componentRunInfo : runEvent) {
                    Object data = componentRunInfo.get("data");
                    if (data instanceof String) {
                        dataValue = (String) data;
                        if (dataValue != null) {
                            if (dataValue.endsWith("-extract/")) {
                                // replace() swaps every occurrence, e.g. "intro-extract/" becomes
                                // "intro.zip".
                                dataValue = dataValue.replace("-extract/", ".zip");
                                treeSet.add(dataValue);
                            } else if (dataValue.endsWith("-multi/")) {
                                // metadata must hold a numeric "size" and a format string
                                // "composition"; e.g. "anim-multi/" with "%02d" and size 2 yields
                                // "anim-multi/00.png" and "anim-multi/01.png".
                                Map<String, Object> metadata = (Map) componentRunInfo.get("metadata");
                                int size = ((Number) metadata.get("size")).intValue();
                                for (int i = 0; i < size; i++) {
                                    String fileName = dataValue +
                                            String.format(Locale.ENGLISH, (String) metadata.get("composition"), i) + ".png";
                                    treeSet.add(fileName);
                                }
                            } else if (dataValue.endsWith("-ipad.mp4")) {
                                // iPad video variants are skipped
                            } else {
                                treeSet.add(dataValue);
                            }
                        }
                    }
                }
            }
        }

        return treeSet;
    }

}
