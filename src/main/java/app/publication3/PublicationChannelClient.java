/*
 * Singleton socket client for publication push commands. The host is the local server host when
 * local-server mode is on and one is configured; otherwise it is null, and SocketClient then opens
 * no socket. Each message's "data" string is parsed as a JSON map. With key "update", the pushed
 * model is merged into the matching cached model, a publication event is posted and the cache is
 * flushed. With key "beacon", the nested "data" map is passed to BeaconDetector. Any other key is
 * ignored.
 */
package app.publication3;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCPublication;

import app.context.AppContext;
import app.device.JsonUtil;
import app.network.HostConfig;
import app.publication2.PublicationCache;
import app.viewer2.BeaconDetector;
import app.viewer2.ViewerEventDispatcher;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class PublicationChannelClient extends SocketClient {
    public static PublicationChannelClient instance = null;

    public static PublicationChannelClient getInstance() {
        if (instance == null) {
            String host = null;
            if (AppContext.useLocalServer()) {
                String localHost = HostConfig.getLocalServerHost();
                if (localHost != null) {
                    host = localHost;
                }
            }
            instance = new PublicationChannelClient(host);
        }

        return instance;
    }

    public PublicationChannelClient(String host) {
        super(host);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onMessage(Object... args) {
        final JSONObject data = (JSONObject) args[0];

        if (data == null) {
            return;
        }

        String dataString = null;
        try {
            dataString = data.getString("data");
        } catch (final JSONException ignored) { }

        if (dataString != null) {
            HashMap<String, Object> content = (HashMap<String, Object>) JsonUtil.fromJson(HashMap.class, dataString);
            if (content != null) {
                String key = (String) content.get("key");

                if (key != null) {

                    if (key.equals("update")) {
                        HashMap<String, Object> modelDict = (HashMap<String, Object>) content.get("publication");

                        if (modelDict != null) {
                            PublicationCache cache = PublicationCache.getInstance();

                            PSCPublicationModel publicationModel = new PSCPublicationModel(modelDict);

                            // Pushed models are matched by publication id; updates for
                            // publications that are not in the cache are dropped.
                            PSCPublicationModel localPublicationModel = cache.findModelById(publicationModel.getPublicationId());

                            if (localPublicationModel != null) {

                                PSCPublication publication = cache.findPublicationById(localPublicationModel.getPublicationId());

                                // An update that arrives while the publication is downloading is
                                // dropped, not deferred, and the cache is not flushed.
                                if (publication != null && !publication.isDownloading()) {
                                    localPublicationModel.update(publicationModel);
                                    ViewerEventDispatcher.getInstance().postPublicationEvent(5, publication, null);
                                    cache.flush();
                                }

                            }
                        }
                    } else if (key.equals("beacon")) {
                        // BeaconDetector is created on the first beacon command and reused
                        // afterwards.
                        if (BeaconDetector.instance == null) {
                            BeaconDetector.instance = new BeaconDetector();
                        }
                        HashMap<String, Object> parameters = (HashMap<String, Object>) content.get("data");
                        BeaconDetector.instance.handleCommand(parameters);
                    }
                }
            }
        }
    }
}
