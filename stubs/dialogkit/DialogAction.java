// Stand-in for the material-dialogs 0.9 library's DialogAction (that build needs the old support
// library, not androidx): the three dialog buttons.
package dialogkit;

public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
