package com.ellelia.xtest.common.progress.depr;

/**
 * Methods meant to monitor and report the progress of a computation to the UI.
 */
public interface IParasoftProgressMonitor {

  /** To be used with begintask. Indicates the progress monitor has no predetermined duration. */
  public static final int UNKNOWN = -1;

  /**
   * Placed between the task and subtask labels, so "Scan" and "a.c" become "Scan: a.c".
   */
  public static final String SEPARATOR_LABEL = ": ";

  /** Starts a new tasks with the given label and the given predetermined amount of work */
  abstract public void beginTask( String label, int amountToWork );

  /** Tells the progress window the current task done */
  abstract public void done();

  /** @return true if the task has been canceled */
  abstract public boolean isCanceled();

  /**
   * Sets the canceled state of the task.
   * @param value If true, set the task as canceled.
   */
  abstract public void setCanceled( boolean value );

  /**
   * Register a cancel listener, which will be called if the task is canceled by the user by pressing the
   * stop button in the progress monitor.
   * @param listener
   * @return true if successfully added, false if already canceled
   */
  abstract public boolean addCancelListener( ICancelable listener );

  /**
   * Unregister from the list of cancel listeners.  The listener is expected to be registered beforehand.
   * @param listener
   * @return true if successfully removed, false if already canceled or not registered
   */
  abstract public boolean removeCancelListener( ICancelable listener );

  /** Sets the name of the current task. This is generally a shorter name than that of a subTask */
  abstract public void setTaskName( String name );

  /** Sets the name of the subtaks. Generally a longer name than that of a task */
  abstract public void subTask( String name );

  /** Adds a detailed subtaks. Generally a longer name than that of subtasks. */
  public void detailSubTask( String name );

  /** Track progress in an integer number */
  abstract public void worked( int work );

  /** track progress guaranteeing initial ticks are not truncated, i.e., ignored. */
  abstract public void internalWorked( double work );

}
