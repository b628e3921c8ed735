package app.loading;

import g.j_2;

public class BaseLoadingActivity extends j_2 {

    /**
     * Static, so the flag is shared by every loading activity; it defaults to true.
     */
    public static boolean fullscreenEnabled = true;
}
