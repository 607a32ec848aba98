/*
 * A callback that takes no arguments and returns nothing; Worker.Job extends it.
 */
package callback;

public interface Callback {
    void invoke();
}
