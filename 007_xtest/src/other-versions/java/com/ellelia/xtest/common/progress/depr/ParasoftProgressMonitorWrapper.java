package com.ellelia.xtest.common.progress.depr;

import java.util.List;

/**
 * An implementation of IParasoftProgressMonitor that can be used to filter out methods of a monitor delegate. It is
 * recommended to override all methods in subclasses.
 * 
 */
public abstract class ParasoftProgressMonitorWrapper extends AbstractParasoftProgressMonitor implements ICancelable {

  private boolean _canceled;
  private final IParasoftProgressMonitor _progressMonitor;

  /**
   * A null monitor is replaced by the shared empty monitor, so delegating calls never see null;
   * only a real monitor gets this wrapper registered as a cancel listener.
   */
  protected ParasoftProgressMonitorWrapper( IParasoftProgressMonitor monitor ) {
    if( monitor == null ) {
      _progressMonitor = EmptyProgressMonitor.INSTANCE;
    } else {
      _progressMonitor = monitor;
      monitor.addCancelListener( this );
    }
    // Starts out canceled if the wrapped monitor was already canceled when this wrapper was built.
    _canceled = _progressMonitor.isCanceled();
  }

  /**
   * Gets the monitor that all calls are delegated to.
   * 
   * @return the monitor.
   */
  public IParasoftProgressMonitor getWrappedProgressMonitor() {
    return _progressMonitor;
  }

  @Override
  public void beginTask( String sName, int totalWork ) {
    _progressMonitor.beginTask( sName, totalWork );
  }

  @Override
  public void done() {
    _progressMonitor.done();
  }

  @Override
  public void cancel() {
    setCanceled( true );
  }

  @Override
  public boolean isCanceled() {
    // canceled either through this wrapper or through the wrapped monitor
    if( _canceled || _progressMonitor.isCanceled() ) {
      return true;
    }
    return false;
  }

  @Override
  protected void setCanceledInternal( boolean bValue ) {
    // Sets the local flag and also pushes it down, so canceling the wrapper cancels the wrapped
    // monitor as well.
    _canceled = bValue;
    _progressMonitor.setCanceled( bValue );
  }

  @Override
  public void setTaskName( String sName ) {
    _progressMonitor.setTaskName( sName );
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
  public void subTask( String sName ) {
    _progressMonitor.subTask( sName );
  }

  @Override
  public void setSubTask( List<String> subTaskNameSegments ) {
    // List-based subtask names go through the shared static helper, not a direct call on the
    // wrapped monitor.
    AbstractBaseProgressMonitor.setSubTask( _progressMonitor, subTaskNameSegments );
  }

  @Override
  public void detailSubTask( String sName ) {
    _progressMonitor.detailSubTask( sName );
  }

  @Override
  public void setDetailSubTask( List<String> subTaskNameSegments ) {
    AbstractBaseProgressMonitor.setDetailSubTask( _progressMonitor, subTaskNameSegments );
  }
}
