package task;

/** Why TaskChains.whenAll failed: the position of the first failed result and its reason. */
public final class Rejection {
    public final int index;
    public final Object reason;

    public Rejection(int index, Object reason) {
        this.index = index;
        this.reason = reason;
    }
}
