/*
 * An empty interface with no methods, used only as a marker type.
 */
package service;

public interface SecondaryService {
}
