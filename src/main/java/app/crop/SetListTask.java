/*
 * A deferred setter that replaces the layout's shadows field with the captured list reference, so
 * the list itself is shared, not copied.
 */
package app.crop;

import java.util.ArrayList;

public final class SetListTask implements Runnable {
    public final ShadowLayout target;
    public final ArrayList items;

    public SetListTask(ShadowLayout target, ArrayList items) {
        this.target = target;
        this.items = items;
    }

    @Override
    public final void run() {
        target.shadows = items;
    }
}
