package com.ellelia.xtest.common.progress.depr;

import java.util.List;

/**
 * Forwards every call to a parent monitor and links cancellation in both directions. It registers
 * as the parent's cancel listener, and its own setCanceled is pushed to the parent.
 */
public abstract class ParasoftProgressMonitorWrapper extends AbstractParasoftProgressMonitor
  implements
    ICancelable {

  protected ParasoftProgressMonitorWrapper( IParasoftProgressMonitor parent ) {
    if( parent == null ) {
      // A null parent is replaced by the no-op monitor, so the other methods need no null checks.
      _progressMonitor = EmptyProgressMonitor.INSTANCE;
    }
    else {
      _progressMonitor = parent;
      parent.addCancelListener( this );
    }
    // Starts out canceled if the parent already is.
    _canceled = _progressMonitor.isCanceled();
  }

  /**
   * Retrieves the wrapped progress monitor object so that operations (e.g. cancel) can be done by
   * calling methods on the wrapped progress monitor.
   * @return The wrapped progress monitor, an empty monitor if none was given.
   */
  public IParasoftProgressMonitor getWrappedProgressMonitor() {
    return _progressMonitor;
  }

  @Override
  public void beginTask( String label, int amountToWork ) {
    _progressMonitor.beginTask( label, amountToWork );
  }

  @Override
  public void done() {
    _progressMonitor.done();
  }

  /**
   * Cancels the current task by notifying all cancelation listeners of this object.
   */
  @Override
  public void cancel() { setCanceled( true ); }

  /**
   * Returns true if this monitor or its parent is canceled. Thus allows us to relate
   * the cancellation status of the child to the parent.
   */
  @Override
  public boolean isCanceled() {
    // True if either this monitor's own flag or the parent is canceled.
    return _canceled || _progressMonitor.isCanceled();
  }

  @Override
  protected void setCanceledInternal( final boolean value ) {
    _canceled = value;
    // Canceling this monitor also cancels the parent, and through the parent's listeners its other
    // children. Setting false is forwarded to the parent as well.
    _progressMonitor.setCanceled( value );
  }

  @Override
  public void setTaskName( String name ) {
    _progressMonitor.setTaskName( name );
  }

  @Override
  public void worked( int work ) {
    _progressMonitor.worked( work );
  }

  @Override
  public void internalWorked( double work ) {
    _progressMonitor.internalWorked( work );
  }

  @Override
  public void subTask( String name ) {
    _progressMonitor.subTask( name );
  }

  @Override
  public void setSubTask( List<String> subTaskNameSegments ) {
    AbstractBaseProgressMonitor.setSubTask( _progressMonitor, subTaskNameSegments );
  }

  @Override
  public void detailSubTask( String name ) {
    _progressMonitor.detailSubTask( name );
  }

  @Override
  public void setDetailSubTask( List<String> subTaskNameSegments ) {
    AbstractBaseProgressMonitor.setDetailSubTask( _progressMonitor, subTaskNameSegments );
  }

  private final IParasoftProgressMonitor _progressMonitor;
  private boolean _canceled;

}
