package com.ellelia.xtest.common.progress.depr;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sends every call to each monitor in a set. It registers itself as a cancel listener on every
 * child, so canceling any child cancels this monitor and, through setCanceledInternal, all the
 * other children.
 */
public class MultiParasoftProgressMonitor extends AbstractParasoftProgressMonitor
  implements
    ICancelable {

  /** Constructs a new multi-monitor without any monitors to delegate to */
  public MultiParasoftProgressMonitor() {}

  /**
   * A intermediate monitor, which delegates to a set of progress monitors.
   * @param monitors Monitors to delegate to. Cannot be null.
   */
  public MultiParasoftProgressMonitor( final Collection<IParasoftProgressMonitor> monitors ) {
    // Iterates over an array copy of the collection, and a null collection throws.
    for( final IParasoftProgressMonitor element : monitors.toArray( EMPTY_MONITORS ) ) {
      IParasoftProgressMonitor monitor = element;
      monitor.addCancelListener( this );
      _monitors.add( monitor );
    }
  }

  /**
   * If the monitor is already canceled, registering may cancel this monitor at once, together with
   * the children added before it. The set keeps one entry per monitor.
   */
  public void addMonitor( IParasoftProgressMonitor monitor ) {
    monitor.addCancelListener( this );
    _monitors.add( monitor );
  }

  /**
   * This monitor also stops listening to the removed monitor's cancel.
   */
  public boolean removeMonitor( IParasoftProgressMonitor monitor ) {
    boolean bRemoved = _monitors.remove( monitor );
    if( bRemoved ) {
      monitor.removeCancelListener( this );
    }
    return bRemoved;
  }

  /** Starts a new tasks with the given label and the given predetermined amount of work */
  @Override
  public void beginTask( String label, int amountToWork ) {
    for( IParasoftProgressMonitor monitor : _monitors ) {
      monitor.beginTask( label, amountToWork );
    }
  }

  @Override
  public void done() {
    for( IParasoftProgressMonitor monitor : _monitors ) {
      monitor.done();
    }
  }

  /**
   * Cancels the current task by notifying all cancelation listeners of this object.
   */
  @Override
  public void cancel() { setCanceled( true ); }

  /**
   * Returns true if any of its children are canceled.  Thus allows us to relate
   * the cancellation status of the child to the parent.
   */
  @Override
  public boolean isCanceled() {
    // With no children this is always false.
    for( IParasoftProgressMonitor monitor : _monitors ) {
      if( monitor.isCanceled() ) {
        return true;
      }
    }
    return false;
  }

  /** Sets the canceled state of its child monitors to the given value. */
  @Override
  protected void setCanceledInternal( boolean value ) {
    for( IParasoftProgressMonitor monitor : _monitors ) {
      if( monitor.isCanceled() != value ) { // avoid loops when a monitor is in setCanceled method
        monitor.setCanceled( value );
      }
    }
  }

  /** Sets the name of the current task. This is generally a shorter name than that of a subTask */
  @Override
  public void setTaskName( String name ) {
    for( IParasoftProgressMonitor monitor : _monitors ) {
      monitor.setTaskName( name );
    }
  }

  /** Sets the name of the subtaks. Generally a longer name than that of a task */
  @Override
  public void subTask( String name ) {
    for( IParasoftProgressMonitor monitor : _monitors ) {
      monitor.subTask( name );
    }
  }

  @Override
  public void setSubTask( List<String> subTaskNameSegments ) {
    // The same list object goes to every child, so a child that inserts segments (such as a
    // sub-monitor prepending its main label) changes what later children receive. Iteration order
    // over the set is unspecified.
    for( IParasoftProgressMonitor monitor : _monitors ) {
      AbstractBaseProgressMonitor.setSubTask( monitor, subTaskNameSegments );
    }
  }

  @Override
  public void setDetailSubTask( List<String> subTaskNameSegments ) {
    for( IParasoftProgressMonitor monitor : _monitors ) {
      AbstractBaseProgressMonitor.setDetailSubTask( monitor, subTaskNameSegments );
    }
  }

  /** Track progress in an integer number */
  @Override
  public void worked( int work ) {
    for( IParasoftProgressMonitor monitor : _monitors ) {
      monitor.worked( work );
    }
  }

  @Override
  public void internalWorked( double work ) {
    for( IParasoftProgressMonitor monitor : _monitors ) {
      monitor.internalWorked( work );
    }
  }

  @Override
  public void detailSubTask( String name ) {
    for( IParasoftProgressMonitor monitor : _monitors ) {
      monitor.detailSubTask( name );
    }
  }

  /** Set of progress monitors to delegate to */
  private final Set<IParasoftProgressMonitor> _monitors = new HashSet<>();

  /**
   * Used only to size the toArray result.
   */
  static final IParasoftProgressMonitor[] EMPTY_MONITORS = new IParasoftProgressMonitor[ 0 ];

}
