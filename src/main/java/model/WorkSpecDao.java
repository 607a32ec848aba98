/*
 * Looks up a WorkSpec by its id; WorkSpecDao_Impl answers from a map.
 */
package model;

public interface WorkSpecDao {
    WorkSpec getWorkSpec(String id);
}
