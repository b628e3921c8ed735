/*
 * Runnable that gets the application-wide Glide instance and clears its memory cache. When run on
 * any thread other than the main looper, it throws instead of clearing.
 */
package app.device;

import android.os.Looper;

import app.context.AppContext;

public final class GlideClearTask implements Runnable {
    // Releases Glide's in-memory caches; only allowed on the main thread
    @Override
    public final void run() {
        com.bumptech.glide.Glide glide = com.bumptech.glide.Glide.get(AppContext.getApplication());
        if ((Looper.myLooper() == Looper.getMainLooper() ? 1 : 0) == 0) {
            throw new IllegalArgumentException("You must call this method on the main thread");
        }

        glide.clearMemory();
    }
}
