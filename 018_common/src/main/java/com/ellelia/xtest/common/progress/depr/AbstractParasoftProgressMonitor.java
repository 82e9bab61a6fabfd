package com.ellelia.xtest.common.progress.depr;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps cancel listeners and fires them when cancellation is set to true. Setting it to false
 * notifies no one.
 */
public abstract class AbstractParasoftProgressMonitor extends AbstractBaseProgressMonitor
  implements
    IParasoftProgressMonitor {

  public final void setCanceled( boolean value ) {
    // The state is set before listeners run, so a listener that calls isCanceled already sees
    // true.
    setCanceledInternal( value );
    if( value ) {
      // notify listeners
      synchronized( _cancelListeners ) {
        // The list is copied and cleared under the lock, so each registration fires at most once.
        // Because the loop runs over the copy, a listener can call add or remove without
        // disturbing it.
        ICancelable listeners[] = _cancelListeners.toArray( ICancelable.EMPTY );
        _cancelListeners.clear();
        for( ICancelable listener : listeners ) {
          listener.cancel();
        }
      }
    }
  }

  /**
   * This method should set the canceled status of the cancelation monitored tasks,
   * without executing the pending cancelation listeners from this progress
   * monitor. They're called from {@link #setCanceled(boolean)} method.
   * @param value The canceled status to be set.
   */
  abstract protected void setCanceledInternal( boolean value );

  public final boolean addCancelListener( ICancelable listener ) {
    if( listener == null ) {
      return false;
    }
    // A listener added after cancellation is canceled at once and never stored.
    if( isCanceled() ) {
      listener.cancel();
      return false;
    }
    synchronized( _cancelListeners ) {
      // A duplicate listener is rejected and returns false.
      if( _cancelListeners.contains( listener ) ) {
        return false;
      }
      return _cancelListeners.add( listener );
    }
  }

  public final boolean removeCancelListener( ICancelable listener ) {
    if( listener == null || isCanceled() ) {
      return false;
    }
    else {
      synchronized( _cancelListeners ) {
        return _cancelListeners.remove( listener );
      }
    }
  }

  private final List<ICancelable> _cancelListeners = new LinkedList<ICancelable>();

}
