/*
 * An empty interface with no methods; it only marks the types that implement it.
 */
package helper;

public interface PortalHelper {
}
