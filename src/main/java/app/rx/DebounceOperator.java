/*
 * Emits an upstream value only after a quiet period with no newer value. Each onNext numbers the
 * value, disposes the previous pending DebounceEmitter and schedules a new one on the scheduler's
 * worker. When the delay elapses, the emitter delivers its value only if no newer value has
 * arrived since. Completion flushes the pending value at once before onComplete, while an error
 * drops it, and the single worker per subscription is disposed at termination.
 */
package app.rx;

import app.disposables.Disposable;

import disposal.DisposalHelper;

import events.EventSource;

import hooks.ErrorHooks;

import observe.StreamObserver;
import observe.TaskScheduler;

import observers.SerializedStreamObserver;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class DebounceOperator<T> extends UpstreamOperator<T, T> {
    /**
     * Measured in the unit passed to the constructor: with TimeUnit.MILLISECONDS this is 300 ms.
     */
    public final long debounceMillis = 300;
    public final TaskScheduler scheduler;
    public final TimeUnit unit;

    public DebounceOperator(EventSource eventSource, TimeUnit timeUnit, TaskScheduler taskScheduler) {
        super(eventSource);
        this.unit = timeUnit;
        this.scheduler = taskScheduler;
    }

    @Override
    public final void subscribeActual(StreamObserver<? super T> observer) {
        this.source.subscribe(new DebounceSubscriber<>(new SerializedStreamObserver<>(observer), this.debounceMillis, this.unit, this.scheduler.createWorker()));
    }

    public static final class DebounceSubscriber<T> implements StreamObserver<T>, Disposable {
        public DebounceEmitter debounceTimer;
        public final StreamObserver<? super T> downstream;
        public boolean done;
        /**
         * Volatile so that an emitter running on the worker thread sees the latest index written
         * by onNext.
         */
        public volatile long lastIndex;
        public Disposable upstream;
        public final long timeout;
        public final TimeUnit unit;
        public final TaskScheduler.Worker worker;

        public DebounceSubscriber(SerializedStreamObserver serializedObserver, long timeout, TimeUnit timeUnit, TaskScheduler.Worker worker) {
            this.downstream = serializedObserver;
            this.timeout = timeout;
            this.unit = timeUnit;
            this.worker = worker;
        }

        @Override
        public final void onSubscribe(Disposable disposable) {
            if (DisposalHelper.validate(this.upstream, disposable)) {
                this.upstream = disposable;
                this.downstream.onSubscribe(this);
            }
        }

        @Override
        public final void onNext(T value) {
            if (this.done) {
                return;
            }
            // Example: values a and b arriving within the delay get indexes 1 and 2. The emitter
            // for a is disposed, and even if its task is already running, 1 no longer equals
            // lastIndex, so a is dropped.
            long index = this.lastIndex + 1;
            this.lastIndex = index;
            DebounceEmitter previousEmitter = this.debounceTimer;
            if (previousEmitter != null) {
                DisposalHelper.dispose(previousEmitter);
            }
            DebounceEmitter debounceEmitter = new DebounceEmitter<>(value, index, this);
            this.debounceTimer = debounceEmitter;
            Disposable timer = this.worker.schedule(debounceEmitter, this.timeout, this.unit);
            boolean swapped = false;
            // Attach the scheduled task to the emitter unless the emitter was disposed meanwhile.
            while (true) {
                Disposable disposable2 = (Disposable) debounceEmitter.get();
                DisposalHelper disposed = DisposalHelper.DISPOSED;
                // A disposed emitter holds DISPOSED because a newer value, termination or its own
                // delivery disposed it before schedule returned. In that case the timer just
                // scheduled is disposed below instead of being attached.
                if (disposable2 == disposed) {
                    break;
                }
                while (true) {
                    // The CAS is retried only while the reference still holds the value just read;
                    // any other change sends the outer loop back to read it again.
                    if (debounceEmitter.compareAndSet(disposable2, timer)) {
                        swapped = true;
                        break;
                    } else if (debounceEmitter.get() != disposable2) {
                        break;
                    }
                }
                if (swapped) {
                    return;
                }
            }
            if (timer != null) {
                timer.dispose();
            }
        }

        @Override
        public final void onError(Throwable error) {
            // After termination, a late error goes to ErrorHooks rather than to the downstream.
            if (this.done) {
                ErrorHooks.onError(error);
                return;
            }
            DebounceEmitter debounceEmitter = this.debounceTimer;
            if (debounceEmitter != null) {
                // When the upstream fails, the pending value is cancelled and never emitted.
                DisposalHelper.dispose(debounceEmitter);
            }
            this.done = true;
            this.downstream.onError(error);
            this.worker.dispose();
        }

        @Override
        public final void onComplete() {
            if (this.done) {
                return;
            }
            // done is set first so that values or errors arriving during the flush are ignored.
            this.done = true;
            DebounceEmitter debounceEmitter = this.debounceTimer;
            if (debounceEmitter != null) {
                DisposalHelper.dispose(debounceEmitter);
            }
            if (debounceEmitter != null) {
                // run checks only the fired flag, not disposal, so a value whose timer has not
                // fired yet is emitted now. If the timer already fired, the flag prevents a second
                // delivery.
                debounceEmitter.run();
            }
            this.downstream.onComplete();
            this.worker.dispose();
        }

        @Override
        public final void dispose() {
            this.upstream.dispose();
            this.worker.dispose();
        }
    }

    /**
     * The AtomicReference holds the Disposable of this emitter's scheduled task, which onNext
     * attaches. The fired flag ensures the value is delivered at most once.
     */
    public static final class DebounceEmitter<T> extends AtomicReference<Disposable> implements Runnable, Disposable {
        public final long index;
        public final DebounceSubscriber<T> parent;
        public final T value;
        public final AtomicBoolean fired = new AtomicBoolean();

        public DebounceEmitter(T value, long index, DebounceSubscriber<T> parent) {
            this.value = value;
            this.index = index;
            this.parent = parent;
        }

        @Override
        public final void run() {
            if (this.fired.compareAndSet(false, true)) {
                DebounceSubscriber<T> subscriber = this.parent;
                long emitterIndex = this.index;
                T emitted = this.value;
                // Only the most recent value is delivered.
                if (emitterIndex == subscriber.lastIndex) {
                    subscriber.downstream.onNext(emitted);
                    // Disposing after delivery marks the emitter DISPOSED, so a late attach in
                    // onNext disposes its timer instead.
                    DisposalHelper.dispose(this);
                }
            }
        }

        @Override
        public final void dispose() {
            DisposalHelper.dispose(this);
        }
    }
}
