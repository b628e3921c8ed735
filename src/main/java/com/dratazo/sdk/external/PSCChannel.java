package com.dratazo.sdk.external;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The channel's data is exposed through the subclass; this class only declares the contract.
 */
public abstract class PSCChannel {

    public enum PSCChannelType {
        Unknown,
        Single,
        Multiple
    }

    // the default implementations throw; subclasses override them
    public static class PSCChannelCompleteCallback {
        /**
         * "throw null" raises a NullPointerException in the caller when a subclass has not
         * overridden the method.
         */
        public void onComplete(Object object) {
            throw null;
        }

        public void onError(PSCException pandaException) {
            throw null;
        }
    }

    public abstract String getId();
    public abstract String getName();
    public abstract String getIconUrl();
    public abstract PSCChannelType getType();
    public abstract boolean isDefault();
    public abstract boolean isValid();
    public abstract boolean isNew();
    public abstract ArrayList<PSCPublication> getPublications();
    public abstract HashMap getColors();
    public abstract HashMap getStyles();
    public abstract void synchronize();
    /**
     * The callback may be null, and then completion is not reported. A silent sync posts no
     * channel delegate events.
     */
    public abstract void synchronize(@Nullable PSCChannelCompleteCallback callback, boolean silent);
    public abstract void remove();
    public abstract boolean isEqual(PSCChannel channel);

}
