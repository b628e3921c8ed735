/*
 * Collects disposables so they can be disposed together. The disposed flag is set once under the
 * instance lock, and anything added after that is disposed at once instead of stored. add stores
 * entries into a lazily created container, a removes an entry without disposing it, and
 * removeAndDispose chains the two. dispose swaps the container out under the lock and then
 * disposes each stored entry outside it.
 */
package app.disposables;

import app.core.DownloadableObject;

import java.util.ArrayList;
import java.util.List;

public final class CompositeDisposable implements Disposable, ih.a_2 {
    public volatile boolean disposed;
    public ph.e_2<Disposable> disposables;

    public boolean add(Disposable disposable) {
        // The flag is checked before and again inside the lock, so once disposed the fast path
        // skips locking, and a dispose racing in between is still seen.
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    ph.e_2<Disposable> disposables = this.disposables;
                    if (disposables == null) {
                        disposables = new ph.e_2<>();
                        this.disposables = disposables;
                    }

                    disposables.a(disposable);
                    return true;
                }
            }
        }
        // Already disposed: the added resource is disposed right away
        disposable.dispose();
        return false;
    }

    @Override
    public boolean a(Disposable d) {
        // Returns true only when d was found and removed; d itself is not disposed here, unlike in
        // removeAndDispose.
        if (d == null) {
            throw new NullPointerException("disposables is null");
        } else if (disposed) {
            return false;
        }

        synchronized (this) {
            if (disposed) return false;

            ph.e_2<Disposable> c = this.disposables;

            if (c == null) return false;

            // Open-addressing lookup of the entry, then removal from the table
            Object[] keys = c.d;
            int mask = c.a;
            int hash = d.hashCode() * -1640531527;
            int pos = (hash ^ hash >>> 16) & mask;
            Object current = keys[pos];
            if (current == null) return false;
            // Probing moves one slot at a time, wrapping through the mask, until it reaches the
            // entry equal to d or an empty slot, which means d is absent.
            while (!current.equals(d)) {
                pos = pos + 1 & mask;
                current = keys[pos];
                if (current == null) return false;
            }
            c.b(pos, mask, keys);

            return true;
        }
    }

    public void dispose() {
        if (disposed) return;

        ph.e_2<Disposable> disposables;
        synchronized(this) {
            if (this.disposed) return;
            this.disposed = true;
            disposables = this.disposables;
            this.disposables = null;
        }

        // Entries are disposed outside the lock; a failing entry is logged and collected so that
        // the remaining entries are still disposed.
        if (disposables != null) {
            List<Throwable> es = null;
            Object[] array = disposables.d;
            int len = array.length;
            for (int i = 0; i < len; i++) {
                Object o = array[i];
                if (o instanceof Disposable) {
                    try {
                        ((Disposable)o).dispose();
                    } catch (Throwable ex) {
                        DownloadableObject.logError(ex);
                        if (es == null) {
                            es = new ArrayList<>();
                        }
                        es.add(ex);
                    }
                }
            }
            if (es != null) {
                // One failure is thrown as the result of ph.c_2.a, while several are passed
                // together to gh.a_2.
                if (es.size() == 1) {
                    throw ph.c_2.a(es.get(0));
                }
                throw new gh.a_2(es);
            }
        }
    }

    public boolean removeAndDispose(Disposable disposable) {
        if (a(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }
}
