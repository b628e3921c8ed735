/*
 * Writes every channel model held by the manager to LocalStorage under the key "_c".
 * ChannelManager posts it to the main thread after a debounced save request. It reads modelsById
 * when it runs, so it saves the current models.
 */
package channel;

import com.dratazo.sdk.core.channels.PSCChannelModel;

import app.viewer2.LocalStorage;

import java.util.Collection;
import java.util.HashMap;

/**
 * Utilisé dans ChannelManager.java
 */
public final class ModelSaveTask implements Runnable
{
    public final ChannelManager owner;


    public ModelSaveTask(ChannelManager owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        final HashMap<String, PSCChannelModel> modelsById = this.owner.modelsById;
        Collection<PSCChannelModel> models = null;
        if (modelsById != null) {
            models = modelsById.values();
        }

        if (models != null)
        {
            LocalStorage.getInstance().save(models, "_c");
        }
    }
}
