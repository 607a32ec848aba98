/*
 * Abstract unit of work fixed to a level and slot, which subclasses carry out against a
 * TaskContext.
 */
package app.task;

import app.state.TaskContext;

public abstract class Task {
  
  public final int level;
  public final int slot;
  
  
  public Task(int level, int slot) {
    this.level = level;
    this.slot = slot;
  }
  
  
  public abstract void apply(TaskContext context);
  
}
