/*
 * Lets an IProgressMonitor be used where an IParasoftProgressMonitor is expected, by passing each
 * call on to the source monitor. Task names and sub-task names all go to currentDetail. Cancel
 * listeners are not supported, and cancellation must be read through isCanceled.
 */
package com.ellelia.xtest.common.progress.depr;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.math.NumberUtil;

public class ProgressMonitorAdapter implements IParasoftProgressMonitor {
  private final IProgressMonitor _source;

  public ProgressMonitorAdapter( IProgressMonitor source ) {
    _source = source;
  }

  /**
   * Nothing is registered, so a wrapper built on this adapter never gets a cancel callback from
   * it.
   */
  @Override
  public boolean addCancelListener( ICancelable listener ) {
    return false;
  }

  @Override
  public boolean removeCancelListener( ICancelable listener ) {
    return false;
  }

  @Override
  public void beginTask( String sName, int totalWork ) {
    // -1 means the total amount of work is unknown
    if( totalWork == -1 ) {
      _source.startTask( sName );
    } else {
      _source.startTask( sName, totalWork );
    }
  }

  @Override
  public void setTaskName( String sName ) {
    _source.currentDetail( sName );
  }

  @Override
  public void subTask( String sName ) {
    detailSubTask( sName );
  }

  @Override
  public void detailSubTask( String sName ) {
    _source.currentDetail( sName );
  }

  @Override
  public void setCanceled( boolean bValue ) {
    // Clearing the cancel flag has no effect, because the source only offers cancel().
    if( bValue ) {
      _source.cancel();
    }
  }

  @Override
  public boolean isCanceled() {
    return _source.isCanceled();
  }

  @Override
  public void done() {
    _source.endTask();
  }

  @Override
  public void worked( int work ) {
    internalWorked( work );
  }

  @Override
  public void internalWorked( double work ) {
    // Each call is turned into a long tick count separately, and this class keeps no running
    // fraction between calls.
    _source.ticks( NumberUtil.truncToLong( work ) );
  }
}
