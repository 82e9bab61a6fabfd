package com.ellelia.xtest.common.api.progress;

import com.ellelia.xtest.common.api.MessageSeverity;

/**
 * Monitor of the progress of a task, which may be split into sub-tasks. A task is started, gets
 * its ticks of work done and is ended; it may be canceled in the meantime.
 */
public interface IProgressMonitor
{
  /** Sets the hints of how the progress is shown. */
  void setDisplayHints( ProgressDisplayHints displayHints );

  /** Sets the formatter of the ticks count. */
  void setCountFormatter( IProgressCountFormatter countFormatter );

  /** Starts an unnamed task of unknown size. */
  void startTask();

  /** Starts a named task of unknown size. */
  void startTask( String sName );

  /** Starts an unnamed task of given number of ticks. */
  void startTask( long lTicks );

  /** Starts a named task of given number of ticks. */
  void startTask( String sName, long lTicks );

  /** Shows the detail of the current work. */
  void currentDetail( String sDetailDescription );

  /** Sets the detail of the current work, showing it if <code>bShow</code>. */
  void currentDetail( String sDetailDescription, boolean bShow );

  /** Shows the detail of the current work with given severity. */
  void currentDetail( String sDetailDescription, MessageSeverity severity );

  /** Sets the statistics of the current task. */
  void currentStats( IProgressStats stats );

  /** Sets the statistics of the current task, showing them if <code>bShow</code>. */
  void currentStats( IProgressStats stats, boolean bShow );

  /** One tick of work done. */
  void tick();

  /** Given number of ticks of work done. */
  void ticks( long lTicks );

  /** @return monitor of a sub-task taking one tick of this task */
  IProgressMonitor subTask();

  /** @return monitor of a sub-task taking given number of ticks of this task */
  IProgressMonitor subTask( long lAllocatedTicks );

  /** Ends the current task. */
  void endTask();

  /** @return <code>true</code> when the task was canceled */
  boolean isCanceled();

  /** Cancels the task. */
  void cancel();

  /** Sets whether the task can be canceled; monitors that cannot tell ignore it. */
  default void setIsCancelable( boolean bCancelable )
  {}

  /** Runs the given section, which is not interrupted by cancellation. */
  default void nonCancelableSection( Runnable runnable )
  {
    // The default adds no guard. It runs the section at once on the calling thread, and any
    // exception reaches the caller. A monitor that acts on cancellation must override this if it
    // is to keep the section whole.
    runnable.run();
  }
}
