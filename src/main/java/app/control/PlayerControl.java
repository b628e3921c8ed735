package app.control;

import java.util.Map;

/**
 * A unit that tells other units of its progress: the script core hands it the units to notify.
 */
public interface PlayerControl {
    void setObservableUnits(Map units);
}
