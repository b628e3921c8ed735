/*
 * Declares a single callback that receives an integer result code.
 */
package billing;

public interface ResultCallback {
    void onCode(int code);
}
