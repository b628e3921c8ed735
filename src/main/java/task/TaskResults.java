package task;

import java.util.ArrayList;

/** The values of the results joined by TaskChains.whenAll, in their order. */
public final class TaskResults extends ArrayList<Object> {
    TaskResults(int size) {
        super(size);
    }
}
