/*
 * Callback receiving an Exception together with an l_2 value passed alongside it.
 */
package app.task;

import ma.l_2;

public interface ErrorWithResultCallback {
    void onError(Exception e, l_2 failedDetail);
}
