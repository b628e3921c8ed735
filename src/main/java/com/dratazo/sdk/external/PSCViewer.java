/*
 * Defines the public viewer API: abstract operations for users, channels and publications, the
 * delegate interfaces through which those events are reported, and a link callback. getInstance
 * lazily creates the SdkViewer implementation and keeps it in a static field. setApplication
 * passes the Application straight to SdkViewer without creating an instance.
 */
package com.dratazo.sdk.external;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import app.viewer.SdkViewer;

import org.json.JSONObject;

public abstract class PSCViewer {

    /**
     * Public and static, so it can be read or replaced directly; it is null until getInstance
     * runs, and any value set here is what getInstance returns afterwards.
     */
    public static SdkViewer mPandaViewer;

    public interface PSCUserDelegate {
        void onUserLogout(PSCUser user);
    }

    public interface PSCChannelDelegate {
        void onChannelSynchronizationStart(PSCChannel channel);
        void onChannelSynchronizationFinish(PSCChannel channel);
        void onChannelSynchronizationError(PSCChannel channel, PSCException pandaException);
    }

    public interface PSCPublicationDelegate {
        void onPublicationDisplayed(PSCPublication publication);
        void onPublicationReloading(PSCPublication publication);
        void onPublicationReloaded(PSCPublication publication);
        void onPublicationDisplayError(PSCPublication publication, PSCException pandaException);
        void onPublicationUpdated(PSCPublication publication);
        void onPublicationDownloadError(PSCPublication publication, PSCException pandaException);
        void onPublicationDownloadStart(PSCPublication publication);
        void onPublicationDownloadFinish(PSCPublication publication);
        void onPublicationDownloadProgress(PSCPublication publication);
        void onPublicationClosed(PSCPublication publication);
        void onPublicationBackPressed(PSCPublication publication);
    }

    // the throwing default implementations are meant to be overridden
    public static class PSCLinkCompleteCallback {
        /**
         * Called without an override, each method throws a NullPointerException from throw null.
         */
        public void onComplete(Object serializable) {
            throw null;
        }

        public void onError(PSCException pandaException) {
            throw null;
        }
    }

    /**
     * Synchronized on the class so two threads calling it first still get one SdkViewer.
     */
    public static synchronized PSCViewer getInstance() {
        if (null == mPandaViewer) {
            mPandaViewer = new SdkViewer();
        }
        return mPandaViewer;
    }

    /**
     * Static and independent of getInstance, so it can be called before any viewer exists.
     */
    public static void setApplication(Application application) {
        SdkViewer.setApplication(application);
    }

    public abstract void initialize(Activity activity, Runnable completion);
    public abstract void addUserDelegate(PSCUserDelegate delegate);
    public abstract void removeUserDelegate(PSCUserDelegate delegate);
    public abstract void addChannelDelegate(PSCChannelDelegate delegate);
    public abstract void removeChannelDelegate(PSCChannelDelegate delegate);
    public abstract void addPublicationDelegate(PSCPublicationDelegate delegate);
    public abstract void removePublicationDelegate(PSCPublicationDelegate delegate);
    public abstract PSCUser getCurrentUser();
    public abstract void signIn(String str, PSCUser.PSCUserCallback callback);
    public abstract void signOut(PSCUser.PSCUserCallback callback);
    public abstract ArrayList<PSCChannel> getChannels();
    public abstract PSCChannel getDefaultChannel();
    public abstract PSCPublication getPublication(String str);
    public abstract PSCPublication getPublication(JSONObject object);
    public abstract PSCPublication getCurrentDisplayingPublication();
    public abstract PSCChannel getCurrentChannel();
    public abstract void setCurrentChannel(PSCChannel channel);
    public abstract void closeCurrentPublication(boolean animated);
    public abstract void displayPublication(PSCPublication publication, boolean forced);
    public abstract PSCChannel getChannel(String str);
    public abstract PSCChannel getChannel(JSONObject object);
    public abstract void reloadCurrentPublication(boolean all);
    public abstract void getDataByLink(final String link, @Nullable final PSCLinkCompleteCallback callback);

}
