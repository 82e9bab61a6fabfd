/*
 * Adds cancel listeners on top of the base monitor: subclasses store the canceled state in
 * setCanceledInternal, and this class then notifies the listeners. The list is emptied on cancel,
 * so a listener fires at most once per registration.
 */
package com.ellelia.xtest.common.progress.depr;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractParasoftProgressMonitor extends AbstractBaseProgressMonitor
      implements IParasoftProgressMonitor {

   private final List<ICancelable> _cancelListeners = new LinkedList<ICancelable>();

   @Override
   public final void setCanceled( boolean bValue ) {
      // Subclass state is set before any listener runs, so a listener that checks isCanceled
      // already sees true.
      setCanceledInternal( bValue );

      if( bValue ) {
         synchronized( _cancelListeners ) {
            // Listeners are copied and the list emptied before they are called, with the lock held
            // during the calls; setCanceled(false) notifies no one.
            ICancelable[] listeners = _cancelListeners.toArray( ICancelable.EMPTY );
            _cancelListeners.clear();
            for( ICancelable listener : listeners ) {
               listener.cancel();
            }
         }
      }
   }

   abstract protected void setCanceledInternal( boolean bValue );

   @Override
   public final boolean addCancelListener( ICancelable listener ) {
      if( listener == null ) {
         return false;
      }

      // A listener added after cancellation is cancelled at once and not stored.
      if( isCanceled() ) {
         listener.cancel();
         return false;
      }

      synchronized( _cancelListeners ) {
         if( _cancelListeners.contains( listener ) )
            return false;

         return _cancelListeners.add( listener );
      }
   }

   @Override
   public final boolean removeCancelListener( ICancelable listener ) {
      // Returns false once canceled, because cancellation already emptied the list.
      if( (listener == null) || isCanceled() )
         return false;

      synchronized( _cancelListeners ) {
         return _cancelListeners.remove( listener );
      }
   }
}
