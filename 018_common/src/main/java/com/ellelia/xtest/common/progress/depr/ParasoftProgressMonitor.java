/*
 * Tracks a task name, a total and a completed amount, and passes each label change and each
 * clamped progress step to the realTask and realWorked hooks, which do nothing by default. The
 * total starts as UNKNOWN, so no progress counts until beginTask sets one.
 */
package com.ellelia.xtest.common.progress.depr;

import com.ellelia.xtest.common.text.UString;

import java.text.MessageFormat;

public class ParasoftProgressMonitor extends AbstractParasoftProgressMonitor {

  @Override
  public void beginTask( String label, int amountToWork ) {
    setTaskName( label );
    realTask( label );
    _total = amountToWork;
  }

  @Override
  public void done() {
    // Sends the difference still missing so the hooks see the work reach the total: with a total
    // of 10 and 7 done, realWorked receives 3.
    internalWorked( _total - _done );
    _done = _total;
  }

  @Override
  public final void internalWorked( double work ) {
    if( isUnknownTotal() ) {
      return;
    }
    // The clamp stops done from passing the total: with a total of 10, 8 done and work 5,
    // realWorked receives 2, not 5.
    double newDone = Math.min( _total, _done + work );
    double real = newDone - _done;
    _done = newDone;
    realWorked( real );
  }

  @Override
  public boolean isCanceled() {
    return _bCanceled;
  }

  @Override
  protected void setCanceledInternal( boolean value ) {
    _bCanceled = value;
  }

  @Override
  public final void setTaskName( String name ) {
    _sTaskName = name;
    realTask( _sTaskName );
  }

  @Override
  public final void subTask( String name ) {
    // The subtask name is not stored, only shown: task "Build" and subtask "x" give "Build: x".
    realTask( UString.isEmpty( _sTaskName ) ? name : _sTaskName + SEPARATOR_LABEL + name );
  }

  @Override
  public String toString() {
    return MessageFormat.format( MESSAGE_FORMAT,
                                 new Double( _done ),
                                 isUnknownTotal() ? "unknown" : Double.toString( _total ),
                                 _sTaskName != null ? " " + _sTaskName : "",
                                 _bCanceled ? CANCELLED_LABEL : "" );
  }

  @Override
  public final void worked( int work ) {
    internalWorked( work );
  }

  @Override
  public void detailSubTask( String name ) {
    subTask( name );
  }

  protected final double getCompleted() {
    return _done;
  }

  protected final double getTotal() {
    return _total;
  }

  /**
   * Only an exact -1 means unknown.
   */
  protected boolean isUnknownTotal() { return (_total == UNKNOWN); }

  protected void realTask( String label ) {
    // does nothing by default
  }

  protected void realWorked( double work ) {
    // does nothing by default
  }

  private boolean _bCanceled = false;
  private double _done = 0.0;
  private String _sTaskName = null;
  private double _total = UNKNOWN;

  private static final String MESSAGE_FORMAT = "{0}/{1}{2}{3}";
  private static final String CANCELLED_LABEL = " (canceled)";
}
