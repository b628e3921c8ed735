/*
 * Base class for operators that hold one upstream ObservableSource and expose an Observable of
 * their own output type, which each subclass builds in subscribeActual.
 */
package app.rx;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

public abstract class UpstreamOperator<T, U> extends Observable<U> {
    public final ObservableSource<T> source;

    public UpstreamOperator(ObservableSource<T> eventSource) {
        this.source = eventSource;
    }
}
