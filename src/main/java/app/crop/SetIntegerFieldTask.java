/*
 * A deferred setter that assigns the captured corner radius to the layout's defaultCornerRadius
 * field on whichever thread runs the task.
 */
package app.crop;

public final class SetIntegerFieldTask implements Runnable {
    public final ShadowLayout target;
    public final Integer value;

    public SetIntegerFieldTask(ShadowLayout target, Integer cornerRadius) {
        this.target = target;
        value = cornerRadius;
    }

    @Override
    public final void run() {
        target.defaultCornerRadius = value;
    }
}
