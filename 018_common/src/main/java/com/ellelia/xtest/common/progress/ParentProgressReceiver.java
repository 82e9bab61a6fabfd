package com.ellelia.xtest.common.progress;

/**
 * Listens to child progress monitor and passes its progress on to the parent monitor.
 */
class ParentProgressReceiver implements ProgressMonitor.IProgressOutputReceiver {

  ParentProgressReceiver( ProgressMonitor parentMonitor, ProgressMonitor childMonitor, long lAllocatedTicks ) {
    _parentMonitor = parentMonitor;
    _childMonitor = childMonitor;
    _lAllocatedTicks = lAllocatedTicks;
    _lUsedTicks = 0;
  }
  
  public void showProgress( ProgressMonitor.ProgressEvent event ) {
    // A child with no allocated ticks never moves the parent.
    if( _lAllocatedTicks <= 0 ) {
      return;
    }
    if( event.type == ProgressMonitor.ProgressEvent.Type.Tick ) {
      if( event.bMeasurableTask ) {
        double dChildProgress = event.dCurrentProgress;
        // The child's fraction is scaled to this allocation and capped at it. For example, 0.25 of
        // 200 gives 50. Only increases are forwarded, so the parent never goes backward.
        long lNewUsedTicks = (long)( _lAllocatedTicks * dChildProgress );
        lNewUsedTicks = Math.min( lNewUsedTicks, _lAllocatedTicks );
        if( lNewUsedTicks > _lUsedTicks ) {
          long lTicksFromEvent = lNewUsedTicks - _lUsedTicks;
          _lUsedTicks = lNewUsedTicks;
          _parentMonitor.incrementTicksNoFlush( lTicksFromEvent );
        }
      }
      
    } else if( event.type == ProgressMonitor.ProgressEvent.Type.TaskStarted ) {
      _parentMonitor.subTaskStarted( _childMonitor );
    } else if( event.type == ProgressMonitor.ProgressEvent.Type.TaskEnded ) {
      // When the child ends, any ticks not yet used are given to the parent, so the full
      // allocation is always counted.
      long lRemainingTicks = getRemainingTicks();
      if( lRemainingTicks > 0 ) {
        _lUsedTicks = _lAllocatedTicks;
        _parentMonitor.incrementTicksNoFlush( lRemainingTicks );
      }
      _parentMonitor.subTaskEnded( _childMonitor );
    }
  }

  /**
   * @return The ticks that have not been used by any gathered tick from child monitor
   */
  private long getRemainingTicks() {
    return _lAllocatedTicks - _lUsedTicks;
  }
  
  /**
   * @return The parent monitor
   */
  ProgressMonitor getMonitor() {
    return _parentMonitor;
  }
  
  /**
   * The parent monitor. 
   */
  private final ProgressMonitor _parentMonitor;
  /**
   * The child monitor. 
   */
  private final ProgressMonitor _childMonitor;
  /**
   * Ticks of the parent monitor reserved for the child's whole task.
   */
  private final long _lAllocatedTicks;
  /**
   * The number of allocated ticks already passed to the parent. It never exceeds _lAllocatedTicks.
   */
  private long _lUsedTicks;
}
