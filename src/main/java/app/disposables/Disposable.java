/*
 * Declares dispose, the single operation callers use to tear a resource down.
 */
package app.disposables;

public interface Disposable {
    void dispose();
}
