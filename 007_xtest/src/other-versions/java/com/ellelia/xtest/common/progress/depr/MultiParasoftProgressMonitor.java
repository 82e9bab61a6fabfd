/*
 * Sends every call on to each monitor in a set and keeps their cancellation in step. It registers
 * itself as a cancel listener on each member, so a member's cancellation reaches cancel() here.
 * That cancels the members not yet canceled and then notifies this monitor's own listeners.
 * isCanceled turns true as soon as any member is canceled, and calls reach the members in HashSet
 * iteration order.
 */
package com.ellelia.xtest.common.progress.depr;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiParasoftProgressMonitor extends AbstractParasoftProgressMonitor implements ICancelable {

   /**
    * Passed to toArray so the constructor iterates over a copy of the given collection.
    */
   static final IParasoftProgressMonitor[] EMPTY_MONITORS = new IParasoftProgressMonitor[0];

   /**
    * A monitor is held once per equals; adding the same monitor again still calls
    * addCancelListener on it.
    */
   private final Set<IParasoftProgressMonitor> _monitors = new HashSet<IParasoftProgressMonitor>();

   public MultiParasoftProgressMonitor() {}

   public void addMonitor( IParasoftProgressMonitor monitor ) {
      monitor.addCancelListener( this );
      _monitors.add( monitor );
   }

   public MultiParasoftProgressMonitor( Collection<IParasoftProgressMonitor> monitors ) {
      for( IParasoftProgressMonitor monitor : monitors.toArray( EMPTY_MONITORS ) ) {
         monitor.addCancelListener( this );
         _monitors.add( monitor );
      }
   }

   /**
    * Unregisters this listener only when the monitor was a member.
    */
   public boolean removeMonitor( IParasoftProgressMonitor monitor ) {
      boolean bRemoved = _monitors.remove( monitor );
      if( bRemoved ) {
         monitor.removeCancelListener( this );
      }
      return bRemoved;
   }

   @Override
   public void beginTask( String sName, int totalWork ) {
      for( IParasoftProgressMonitor monitor : _monitors ) {
         monitor.beginTask( sName, totalWork );
      }
   }

   @Override
   public void done() {
      for( IParasoftProgressMonitor monitor : _monitors ) {
         monitor.done();
      }
   }

   /**
    * Reached from a member's cancel listener list when that member is canceled.
    */
   @Override
   public void cancel() {
      setCanceled( true );
   }

   @Override
   public boolean isCanceled() {
      // An empty set reports false.
      for( IParasoftProgressMonitor monitor : _monitors ) {
         if( monitor.isCanceled() ) {
            return true;
         }
      }
      return false;
   }

   @Override
   protected void setCanceledInternal( boolean bValue ) {
      // Members already in the requested state are skipped, so the member that triggered the
      // cancel is not set again.
      for( IParasoftProgressMonitor monitor : _monitors ) {
         if( monitor.isCanceled() != bValue ) {
            monitor.setCanceled( bValue );
         }
      }
   }

   @Override
   public void setTaskName( String sName ) {
      for( IParasoftProgressMonitor monitor : _monitors ) {
         monitor.setTaskName( sName );
      }
   }

   @Override
   public void subTask( String sName ) {
      for( IParasoftProgressMonitor monitor : _monitors ) {
         monitor.subTask( sName );
      }
   }

   /**
    * Each member gets the segments through the base class's static helper.
    */
   @Override
   public void setSubTask( List<String> subTaskNameSegments ) {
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
   public void detailSubTask( String sName ) {
      for( IParasoftProgressMonitor monitor : _monitors ) {
         monitor.detailSubTask( sName );
      }
   }

}
