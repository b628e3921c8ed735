/*
 * Gathers the media values referenced by the schemas of the listed units into the host registry,
 * then checks the locally stored resources against them. Entries whose key is not referenced have
 * their file deleted, and the remaining entries are saved as the new list. mediaUrls is never
 * cleared here, so values gathered in earlier runs still count as referenced.
 */
package app.crop;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.device.FileUtils;
import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import element.Element;

public final class UnusedAssetCleaner implements Runnable {

    public final MediaRegistry host;
    public final ArrayList pending;

    public UnusedAssetCleaner(MediaRegistry host, ArrayList pending) {
        this.host = host;
        this.pending = pending;
    }

    @Override
    public final void run() {
        // Items that are not Strings, and units that are not DataProviderBinding, are skipped. A
        // schema that is not a HashMap is passed as null, which collectMedia ignores.
        for (Object item : this.pending) {
            if (item instanceof String) {
                RenderManager manager = this.host.manager;
                Element unit = ((UnitManager) manager).getUnit((String) item);
                if (unit instanceof DataProviderBinding) {
                    Object schema = ((DataProviderBinding) unit).schema;
                    this.host.collectMedia(schema instanceof HashMap ? (HashMap) schema : null);
                }
            }
        }

        HashMap<String, Boolean> mediaUrls = this.host.mediaUrls;
        HashMap<String, HashMap<String, String>> localResources = FileUtils.getLocalResources();
        HashMap<String, HashMap<String, String>> kept = new HashMap<>();
        HashMap<String, HashMap<String, String>> unused = new HashMap<>();
        for (Map.Entry<String, HashMap<String, String>> entry : localResources.entrySet()) {
            String key = entry.getKey();
            if (mediaUrls.containsKey(key)) {
                kept.put(key, entry.getValue());
                continue;
            }
            unused.put(key, entry.getValue());
        }

        // Delete the local files of resources no longer referenced and save the remaining list.
        if (!localResources.isEmpty() && localResources.size() != kept.size()) {
            for (Map.Entry<String, HashMap<String, String>> entry : unused.entrySet()) {
                String url = entry.getValue().get("url");
                // The entry's "url" is appended directly to the files-dir path, with no separator
                // added.
                File file = new File(FileUtils.getFilesDirPath() + url);
                if (file.exists()) {
                    file.delete();
                }
            }
            FileUtils.saveLocalResources(kept);
        }
    }
}
