package com.ellelia.xtest.common.progress.depr;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.math.NumberUtil;

/**
 * Presents an IProgressMonitor as an IParasoftProgressMonitor. Cancel listeners are not supported,
 * so add and remove always return false.
 */
public class ProgressMonitorAdapter implements IParasoftProgressMonitor {

  public ProgressMonitorAdapter( IProgressMonitor source ) {
    _source = source;
  }

  @Override
  public boolean addCancelListener( ICancelable listener ) {
    return false;
  }

  @Override
  public boolean removeCancelListener( ICancelable listener ) {
    return false;
  }

  /** Starts a new tasks with the given label and the given predetermined amount of work */
  @Override
  public void beginTask( String label, int amountToWork ) {
    // Only exactly UNKNOWN uses the unsized start; any other value, including other negatives, is
    // passed on as ticks.
    if( amountToWork == IParasoftProgressMonitor.UNKNOWN ) {
      _source.startTask( label );
    }
    else {
      _source.startTask( label, amountToWork );
    }
  }

  /** Sets the name of the current task. This is generally a shorter name than that of a subTask */
  @Override
  public void setTaskName( String name ) {
    // The task name and subtasks both go to currentDetail, so the source has no separate task
    // label.
    _source.currentDetail( name );
  }

  /** Sets the name of the subtaks. Generally a longer name than that of a task */
  @Override
  public void subTask( String name ) {
    detailSubTask( name );
  }

  @Override
  public void detailSubTask( String name ) {
    _source.currentDetail( name );
  }

  /**
   * A monitor can't be uncanceled, so only a true value is passed on.
   * @see IParasoftProgressMonitor#setCanceled(boolean)
   */
  @Override
  public void setCanceled( boolean value ) {
    // A false value is never passed on.
    if( value ) {
      _source.cancel();
    }
  }

  /** Tells the progress window the current task done */
  @Override
  public void done() {
    _source.endTask();
  }

  @Override
  public boolean isCanceled() {
    return _source.isCanceled();
  }

  /** Track progress in an integer number */
  @Override
  public void worked( int work ) {
    internalWorked( work );
  }

  @Override
  public void internalWorked( double work ) {
    // Each call is converted to ticks on its own, so fractions are not carried over between calls.
    _source.ticks( NumberUtil.truncToLong( work ) );
  }

  private final IProgressMonitor _source;

}
