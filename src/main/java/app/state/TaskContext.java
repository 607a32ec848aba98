/*
 * An empty interface: it declares no methods and only marks the types that implement it.
 */
package app.state;

public interface TaskContext {
}
