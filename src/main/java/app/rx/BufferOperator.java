/*
 * Collects upstream items into buffers and emits each buffer as a collection whenever the boundary
 * source, a DebounceOperator, emits. BufferSubscriber appends upstream items to the current buffer
 * under its own monitor. BufferBoundarySubscriber is subscribed after the downstream observer; on
 * each boundary signal it swaps in a fresh buffer and hands the finished one downstream, either
 * directly or through the queue and the wip counter. Completion from either side flushes the last
 * buffer and finishes the output, and an error from either side disposes both subscriptions.
 */
package app.rx;

import core.DownloadableObject;

import app.disposables.Disposable;

import disposal.DisposalHelper;
import disposal.NoOpDisposable;

import drain.QueueDrainBase;

import events.EventSource;

import factories.ListFactory;

import flow.Source;

import linked.LinkedQueue;

import observe.StreamObserver;

import observers.DisposableStreamObserver;
import observers.SerializedStreamObserver;

import queue.PlainQueue;

import util.PlaybackUtils;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public final class BufferOperator<T, U extends Collection<? super T>, B> extends UpstreamOperator<T, U> {
    public final Source boundary;
    /**
     * Called once at subscription and once per boundary signal. Each result becomes the buffer
     * being filled, so it must not return a collection that was already emitted.
     */
    public final Callable<U> bufferSupplier = (Callable<U>) (Callable) ListFactory.INSTANCE;

    public BufferOperator(EventSource eventSource, DebounceOperator debounceOperator) {
        super(eventSource);
        this.boundary = debounceOperator;
    }

    @Override
    public final void subscribeActual(StreamObserver<? super U> observer) {
        // The downstream is serialized because buffers can be delivered from the boundary's thread
        // while completion or errors arrive from the upstream's thread.
        this.source.subscribe(new BufferSubscriber<>(new SerializedStreamObserver<>(observer), this.bufferSupplier, this.boundary));
    }

    public static final class BufferSubscriber<T, U extends Collection<? super T>, B> extends QueueDrainBase<T, U, U> implements Disposable {
        public BufferBoundarySubscriber boundarySubscriber;
        /**
         * The buffer being filled. It is null before subscription and after completion, and then
         * onNext and boundary signals drop their input.
         */
        public U buffer;
        public final Callable<U> bufferSupplier;
        public final Source boundary;
        public Disposable upstream;

        public BufferSubscriber(SerializedStreamObserver serializedObserver, Callable callable, Source boundarySource) {
            super(serializedObserver, new LinkedQueue<>());
            this.bufferSupplier = callable;
            this.boundary = boundarySource;
        }

        public final void emitCollection(Object value) {
            ((StreamObserver) this.downstream).onNext((Collection) value);
        }

        @Override
        public final void onNext(T value) {
            synchronized (this) {
                U u = this.buffer;
                if (u == null) {
                    return;
                }
                u.add(value);
            }
        }

        @Override
        public final void onSubscribe(Disposable disposable) {
            // A second subscription is rejected by validate, which leaves the first upstream in
            // place.
            if (DisposalHelper.validate(this.upstream, disposable)) {
                this.upstream = disposable;
                Collection collection;
                try {
                    Object call = this.bufferSupplier.call();
                    if (call == null) {
                        throw new NullPointerException("The buffer supplied is null");
                    }
                    collection = (Collection) call;
                } catch (Throwable error) {
                    // Fatal errors are rethrown. Otherwise the downstream still gets onSubscribe
                    // before onError, with a no-op disposable because nothing is left to cancel.
                    DownloadableObject.throwIfFatal(error);
                    this.cancelled = true;
                    disposable.dispose();
                    StreamObserver failedObserver = this.downstream;
                    failedObserver.onSubscribe(NoOpDisposable.INSTANCE);
                    failedObserver.onError(error);
                    return;
                }
                this.buffer = (U) collection;
                BufferBoundarySubscriber bufferBoundarySubscriber = new BufferBoundarySubscriber<>(this);
                // This is assigned before downstream.onSubscribe so that a dispose called from
                // inside that call finds the boundary subscriber rather than null. If the
                // downstream disposed there, the boundary is never subscribed.
                this.boundarySubscriber = bufferBoundarySubscriber;
                StreamObserver downstreamObserver = this.downstream;
                downstreamObserver.onSubscribe(this);
                if (this.cancelled) {
                    return;
                }
                this.boundary.subscribe(bufferBoundarySubscriber);
            }
        }

        @Override
        public final void dispose() {
            if (this.cancelled) {
                return;
            }
            this.cancelled = true;
            this.boundarySubscriber.dispose();
            this.upstream.dispose();
            // Incrementing wip claims the drain. The queue is cleared only when no drain was
            // running, so no emission reads it while it is being cleared.
            if (((AtomicInteger) this.wip).getAndIncrement() == 0) {
                ((LinkedQueue) this.queue).clear();
            }
        }

        @Override
        public final void onError(Throwable error) {
            dispose();
            this.downstream.onError(error);
        }

        @Override
        public final void onComplete() {
            Collection collection;
            synchronized (this) {
                // Taking the buffer and setting it to null under the lock lets completion happen
                // only once. A second onComplete, such as one from the boundary after the
                // upstream's, returns here.
                collection = this.buffer;
                if (collection == null) {
                    return;
                }
                this.buffer = null;
            }
            // Enqueue the last buffer, then drain it to the downstream observer.
            LinkedQueue linkedQueue = (LinkedQueue) this.queue;
            LinkedQueue.Node node = new LinkedQueue.Node<>(collection);
            ((LinkedQueue.Node) linkedQueue.producerNode.getAndSet(node)).lazySet(node);
            this.done = true;
            if (((AtomicInteger) this.wip).getAndIncrement() == 0) {
                PlaybackUtils.drain(this.queue, this.downstream, this, this);
            }
        }
    }

    public static final class BufferBoundarySubscriber<T, U extends Collection<? super T>, B> extends DisposableStreamObserver<B> {
        public final BufferSubscriber<T, U, B> parent;

        public BufferBoundarySubscriber(BufferSubscriber<T, U, B> bufferSubscriber) {
            this.parent = bufferSubscriber;
        }

        @Override
        public final void onNext(B value) {
            U collection;
            BufferSubscriber<T, U, B> bufferSubscriber = this.parent;
            try {
                // The new buffer is created outside the lock so that a slow supplier does not
                // block upstream onNext calls. A failure disposes the whole operator and sends the
                // error downstream.
                Object call = bufferSubscriber.bufferSupplier.call();
                if (call == null) {
                    throw new NullPointerException("The buffer supplied is null");
                }
                collection = (U) call;
            } catch (Throwable error) {
                DownloadableObject.throwIfFatal(error);
                bufferSubscriber.dispose();
                bufferSubscriber.downstream.onError(error);
                return;
            }
            Collection collection2;
            synchronized (bufferSubscriber) {
                collection2 = bufferSubscriber.buffer;
                // A null buffer means the stream has completed; the freshly created buffer is then
                // discarded and nothing is emitted.
                if (collection2 == null) {
                    return;
                }
                bufferSubscriber.buffer = collection;
            }
            StreamObserver downstreamObserver = bufferSubscriber.downstream;
            PlainQueue queue = bufferSubscriber.queue;
            // Emit directly when no drain is in progress, otherwise queue the finished buffer.
            if (((AtomicInteger) bufferSubscriber.wip).get() == 0 && ((AtomicInteger) bufferSubscriber.wip).compareAndSet(0, 1)) {
                bufferSubscriber.emitCollection(collection2);
                // If wip goes from 1 back to 0, no other work arrived. Otherwise, for example when
                // onComplete enqueued the last buffer and raised wip to 2, the decrement leaves 1
                // and this thread drains that queued buffer.
                if (((AtomicInteger) bufferSubscriber.wip).addAndGet(-1) == 0) {
                    return;
                }
            } else {
                LinkedQueue linkedQueue = (LinkedQueue) queue;
                LinkedQueue.Node node = new LinkedQueue.Node<>(collection2);
                ((LinkedQueue.Node) linkedQueue.producerNode.getAndSet(node)).lazySet(node);
                // If another thread already holds the drain, that thread picks up the node just
                // queued, so this one returns.
                if (((AtomicInteger) bufferSubscriber.wip).getAndIncrement() != 0) {
                    return;
                }
            }
            PlaybackUtils.drain(queue, downstreamObserver, bufferSubscriber, bufferSubscriber);
        }

        @Override
        public final void onError(Throwable error) {
            this.parent.onError(error);
        }

        @Override
        public final void onComplete() {
            // Boundary completion ends the whole output, flushing the current buffer just as
            // upstream completion does.
            this.parent.onComplete();
        }
    }
}
