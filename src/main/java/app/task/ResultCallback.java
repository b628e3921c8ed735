/*
 * Callback receiving an o_2 and an n_2; NoOpResultCallback only calls k() on the n_2.
 */
package app.task;

import ma.n_2;
import ma.o_2;

public interface ResultCallback {
    void onResult(o_2 task, n_2 source);

    class NoOpResultCallback implements ResultCallback {
        @Override
        public void onResult(o_2 task, n_2 source) {
            source.k();
        }
    }
}
