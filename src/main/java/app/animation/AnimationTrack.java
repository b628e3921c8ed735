/*
 * Holds one animated property of a target object. Its updaters apply a progress fraction, and its
 * lists of start and end actions are run by AnimationController. The base Updater changes nothing
 * and reports false.
 */
package app.animation;

import java.util.ArrayList;
import java.util.Iterator;

public final class AnimationTrack
{
    public static class Updater
    {
        public boolean update(float percentage)
        {
            return false;
        }
    }

    public Object target;
    public String property;
    public boolean done;

    public ArrayList<Updater> updaters;
    public ArrayList<Runnable> startActions;
    public ArrayList<Runnable> endActions;

    public AnimationTrack(Object target, String property)
    {
        this.target = null;
        this.property = null;
        done = false;

        updaters = new ArrayList();
        startActions = new ArrayList();
        endActions = new ArrayList();

        this.target = target;
        this.property = property;
    }

    public final boolean update(float percentage)
    {
        boolean changed = false;
        Iterator updaterIterator = updaters.iterator();
        // Every updater runs even after one reports a change, so no later updater misses a frame;
        // the track counts as changed if any one returned true.
        while (updaterIterator.hasNext())
            if (((Updater)updaterIterator.next()).update(percentage))
                changed = true;
        return changed;
    }
}
