/*
 * Tracks a tree of progress tasks and sends a snapshot event for every change, both to the parent
 * link and to this monitor's own output receivers. A caller starts a task, reports ticks, details
 * or stats, and then ends or cancels it. subTask creates a child that reports through a
 * ParentProgressReceiver built around this monitor and the child, and the child copies this
 * monitor's receivers and display hints. Each event records the names of the running named tasks
 * up the chain, this monitor's progress and the root's progress. Detail and stats are cleared
 * after every event, so each travels only with the next event, and a monitor runs one task at a
 * time.
 */
package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IModifiableProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressCountFormatter;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressStats;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A progress monitor that propagates all progress events to the _parentReceiver.
 */
public class ProgressMonitor implements IModifiableProgressMonitor {

   /**
    * Marks a task started without a name, as startTask() and startTask(long) do; a task given an
    * equal empty name also counts as unnamed, and unnamed tasks are left out of the task
    * hierarchy.
    */
   private static final String UNNAMED_TASK = "";
   /**
    * Children monitors that are running
    */
   private final Set<ProgressMonitor> _runningChildMonitors = Collections.synchronizedSet( new HashSet<ProgressMonitor>() );

   /**
    * Monitors that show progress.
    */
   private final Set<IProgressOutputReceiver> _outputs = Collections.synchronizedSet( new HashSet<IProgressOutputReceiver>() );

   /**
    * Null for a root monitor; isRoot, isCanceled and the hierarchy walks follow this link upward.
    */
   protected ParentProgressReceiver _parentReceiver = null;
   protected String _sCurrentTask = null;
   protected String _sDetail = null;
   protected boolean _bTaskEnded = false;
   protected boolean _bTaskCanceled = false;
   /**
    * Only a positive total makes the task measurable; -1, which the start overloads without ticks
    * pass, means progress percentages stay 0.
    */
   protected long _lTotalTicks = 0;
   protected long _lGatheredTicks = 0;
   /**
    * Counted in the caller's unit, which setRemainingTicks can change, while gathered ticks stay
    * in the unit of the total.
    */
   protected long _lRemainingTicks = 0;
   private IProgressStats _stats = null;
   private IProgressCountFormatter _counter = null;
   private ProgressDisplayHints _outputHints = null;
   /**
    * Replaced on every task start and every setRemainingTicks call; converts each reported tick
    * count before it is added to the gathered ticks.
    */
   private TicksConverter _ticksConverter = new TicksConverter( -1, 0 );

   public interface IProgressOutputReceiver {
      void showProgress( ProgressEvent eventArgs );
   }

   /**
    * Snapshot of a monitor taken when the event is built, so receivers keep the values even after
    * the monitor clears its detail and stats.
    */
   public static final class ProgressEvent {

      public enum Type {
         TaskStarted,
         Tick,
         TaskEnded,
         TaskCanceled,
         AttributeChange
      }

      public final String[] asCurrentTask;
      public final String sDetail;
      public final int sourceHash;
      public final long lTime;
      public final Type type;
      public final MessageSeverity severity;
      public final IProgressStats progressStats;
      /**
       * For use in formatting objects on the "parents" progress.
       */
      public final IProgressCountFormatter progressCounter;
      public final ProgressDisplayHints outputHints;
      public final long lGatheredTicks;
      public final long lTotalTicks;
      public final long lRemainingTicks;
      /**
       * The tick count as passed to ticks() for Tick events, before conversion; 0 for every other
       * event type.
       */
      public final long lTicksDelta;
      public final boolean bMeasurableTask;
      public final boolean bUnnamedTask;
      public final double dCurrentRootProgress;
      public final double dCurrentProgress;
      public final boolean bIsRoot;
      public final boolean bIsLeaf;

      /**
       * Reads every field from the source at construction, so the source's state must already be
       * updated when an event is built.
       */
      private ProgressEvent( ProgressEvent.Type eventType, MessageSeverity eventSeverity, ProgressMonitor source, long ticksDelta ) {
         sourceHash = source.hashCode();
         lTime = System.currentTimeMillis();
         type = eventType;
         severity = eventSeverity;
         outputHints = source._outputHints;
         progressCounter = source._counter;
         progressStats = source._stats;
         asCurrentTask = buildTaskHierarchy( source );
         sDetail = source._sDetail;
         lGatheredTicks = source._lGatheredTicks;
         lTicksDelta = ticksDelta;
         lTotalTicks = source._lTotalTicks;
         lRemainingTicks = source._lRemainingTicks;
         bMeasurableTask = source.isMeasurableTask();
         bUnnamedTask = source.isUnnamedTask();
         dCurrentRootProgress = countRootProgress( source );
         dCurrentProgress = countCurrentProgress( source );
         bIsRoot = isRoot( source );
         bIsLeaf = isLeaf( source );
      }

      /**
       * Empty task is only if task is unnamed task.
       * @param source Progress monitor object.
       * @return Array with task hierarchy levels.
       */
      private static String[] buildTaskHierarchy( ProgressMonitor source ) {
         List<String> tasks = new ArrayList<String>();
         while( source != null ) {
            if( source.isTaskRunning() && !source.isUnnamedTask() ) {
               tasks.add( source._sCurrentTask );
            }
            if( source._parentReceiver != null ) {
               source = source._parentReceiver.getMonitor();
            } else {
               break;
            }
         }
         Collections.reverse( tasks );
         return tasks.toArray( new String[tasks.size()] );
      }

      /**
       * Follows parent links until a monitor without one and returns that monitor's progress.
       */
      private static double countRootProgress( ProgressMonitor source ) {
         while( !isRoot( source ) ) {
            source = source._parentReceiver.getMonitor();
         }
         return countCurrentProgress( source );
      }

      /**
       * Truncates to two decimals using long arithmetic for the product and division: 37 of 40
       * ticks gives 3700 / 40 = 92, then 0.92. Unmeasurable tasks report 0.
       */
      private static double countCurrentProgress( ProgressMonitor source ) {
         if( !source.isMeasurableTask() )
            return 0;
         return Math.floor( 100 * source._lGatheredTicks / source._lTotalTicks ) / 100.;
      }

      /**
       * A monitor is a leaf when none of its registered children has a running task; children that
       * ended but are still registered do not count.
       */
      private static boolean isLeaf( ProgressMonitor source ) {
         synchronized( source._runningChildMonitors ) {
            for( Iterator iterator = source._runningChildMonitors.iterator(); iterator.hasNext(); ) {
               ProgressMonitor child = (ProgressMonitor)iterator.next();
               if( child.isTaskRunning() ) {
                  return false;
               }
            }
            return true;
         }
      }

      private static boolean isRoot( ProgressMonitor source ) {
         if( source._parentReceiver == null ) {
            return true;
         }
         return false;
      }

      @Override
      public String toString() {
         return Arrays.asList( asCurrentTask ) + ": " + type;
      }
   }

   /**
    * A receiver added here gets every later event of this monitor and is inherited by children
    * created afterwards.
    */
   public void addOutputReceiver( IProgressOutputReceiver out ) {
      _outputs.add( out );
   }

   /**
    * Once hints with bOverrideChildren are stored, later calls are ignored; since subTask copies
    * the parent's hints into the child, such hints also fix the child's hints.
    */
   @Override
   public void setDisplayHints( ProgressDisplayHints outputHints ) {
      if( (_outputHints == null) || !_outputHints.bOverrideChildren ) {
         _outputHints = outputHints;
      }
   }

   @Override
   public void setCountFormatter( IProgressCountFormatter counter ) {
      _counter = counter;
   }

   @Override
   public void startTask() {
      startTaskImpl( UNNAMED_TASK, -1 );
   }

   @Override
   public void startTask( String sName ) {
      startTaskImpl( sName, -1 );
   }

   @Override
   public void startTask( long lTicks ) {
      startTaskImpl( UNNAMED_TASK, lTicks );
   }

   @Override
   public void startTask( String sName, long lTicks ) {
      startTaskImpl( sName, lTicks );
   }

   /**
    * Throws while a task is still running, then resets detail, flags, counts and the converter
    * before sending TaskStarted; a monitor can start a new task after endTask or cancel.
    */
   private void startTaskImpl( String sName, long lTicks ) {
      if( isTaskRunning() ) {
         throw new IllegalStateException( new StringBuilder( "Other task is not ended yet: " ).append( _sCurrentTask ).toString() );
      }

      _sCurrentTask = sName;
      _sDetail = null;
      _bTaskEnded = false;
      _bTaskCanceled = false;
      _lTotalTicks = lTicks;
      _lGatheredTicks = 0;
      _lRemainingTicks = lTicks;
      _ticksConverter = new TicksConverter( lTicks, lTicks );
      progressChanged( ProgressEvent.Type.TaskStarted );
   }

   @Override
   public void currentDetail( String sDetailDescription ) {
      currentDetail( sDetailDescription, null, false );
   }

   @Override
   public void currentDetail( String sDetailDescription, boolean bShow ) {
      currentDetail( sDetailDescription, null, bShow );
   }

   @Override
   public void currentDetail( String sDetailDescription, MessageSeverity severity ) {
      currentDetail( sDetailDescription, severity, true );
   }

   /**
    * A detail equal to the stored one is dropped with no event. With bShow false the detail is
    * only stored and goes out with the next event; the severity overload always shows it.
    */
   private void currentDetail( String sDetailDescription, MessageSeverity severity, boolean bShow ) {
      if( UObject.equals( _sDetail, sDetailDescription ) ) {
         return;
      }
      _sDetail = sDetailDescription;
      if( bShow ) {
         progressChanged( ProgressEvent.Type.AttributeChange, severity, 0 );
      }
   }

   @Override
   public void currentStats( IProgressStats stats ) {
      currentStats( stats, false );
   }

   /**
    * Without bShow the stats wait for the next event, after which they are cleared.
    */
   @Override
   public void currentStats( IProgressStats stats, boolean bShow ) {
      _stats = stats;
      if( bShow ) {
         progressChanged( ProgressEvent.Type.AttributeChange );
      }
   }

   @Override
   public IProgressMonitor subTask() {
      return subTask( -1 );
   }

   @Override
   public IProgressMonitor subTask( long lAllocatedTicks ) {
      ProgressMonitor child = new ProgressMonitor();
      child._parentReceiver = new ParentProgressReceiver( this, child, lAllocatedTicks );
      child._outputs.addAll( _outputs );
      if( _outputHints != null ) {
         child._outputHints = _outputHints;
      }
      return child;
   }

   void subTaskStarted( ProgressMonitor childMonitor ) {
      _runningChildMonitors.add( childMonitor );
   }

   void subTaskEnded( ProgressMonitor childMonitor ) {
      _runningChildMonitors.remove( childMonitor );
   }

   /**
    * Pairs the remaining ticks in the old unit (total minus gathered, or -1 when unmeasurable)
    * with the caller's new count; for example total 100, gathered 40 and setRemainingTicks(30)
    * build the converter from 60 and 30.
    */
   @Override
   public void setRemainingTicks( long remainingTicks ) {
      _ticksConverter = new TicksConverter( getBaseRemainingTicks(), remainingTicks );
      _lRemainingTicks = remainingTicks;
   }

   @Override
   public long getRemainingTicks() {
      return _lRemainingTicks;
   }

   private long getBaseRemainingTicks() {
      long result = -1;
      if( isMeasurableTask() ) {
         result = _lTotalTicks - _lGatheredTicks;
      }
      return result;
   }

   @Override
   public long getGatheredTicks() {
      return _lGatheredTicks;
   }

   @Override
   public void tick() {
      ticks( 1 );
   }

   @Override
   public void ticks( long lTicks ) {
      incrementTicksNoFlush( lTicks );
   }

   /**
    * Remaining ticks drop by the raw count and stop at 0, so 2 remaining minus 5 gives 0; gathered
    * ticks are capped at the total only for measurable tasks, and every call sends an event.
    */
   void incrementTicksNoFlush( long lTicks ) {
      _lGatheredTicks += _ticksConverter.getTicksEquivalent( lTicks );
      _lRemainingTicks -= lTicks;
      _lRemainingTicks = Math.max( 0, _lRemainingTicks );
      if( isMeasurableTask() ) {
         _lGatheredTicks = Math.min( _lGatheredTicks, _lTotalTicks );
      }
      progressChanged( ProgressEvent.Type.Tick, lTicks );
   }

   /**
    * Fills gathered ticks up to the total and sends TaskEnded before setting the flag, so the
    * event still shows this task as running and in the hierarchy.
    */
   @Override
   public void endTask() {
      if( isMeasurableTask() ) {
         _lGatheredTicks = Math.max( _lTotalTicks, _lGatheredTicks );
      }
      progressChanged( ProgressEvent.Type.TaskEnded );
      _sDetail = null;
      _bTaskEnded = true;
   }

   /**
    * Works like endTask but sends TaskCanceled; the flag also makes isCanceled true for this
    * monitor and its descendants.
    */
   @Override
   public void cancel() {
      if( isMeasurableTask() ) {
         _lGatheredTicks = Math.max( _lTotalTicks, _lGatheredTicks );
      }
      progressChanged( ProgressEvent.Type.TaskCanceled );
      _sDetail = null;
      _bTaskCanceled = true;
   }

   /**
    * Asks each ancestor in turn, so cancelling any monitor above this one also cancels this one.
    */
   @Override
   public boolean isCanceled() {
      if( _parentReceiver != null ) {
         if( _parentReceiver.getMonitor().isCanceled() || _bTaskCanceled ) {
            return true;
         }
         return false;
      }
      return _bTaskCanceled;
   }

   @Override
   public void nonCancelableSection( Runnable runnable ) {
      runnable.run();
   }

   /**
    * A task runs from its start until endTask or cancel; before the first start the name is null.
    */
   protected boolean isTaskRunning() {
      if( _sCurrentTask != null && !_bTaskEnded && !_bTaskCanceled ) {
         return true;
      }
      return false;
   }

   protected boolean isMeasurableTask() {
      if( _lTotalTicks > 0 ) {
         return true;
      }
      return false;
   }

   protected boolean isUnnamedTask() {
      return UNNAMED_TASK.equals( _sCurrentTask );
   }

   private void progressChanged( ProgressEvent.Type type ) {
      progressChanged( type, null, 0 );
   }

   private void progressChanged( ProgressEvent.Type type, long ticksDelta ) {
      progressChanged( type, null, ticksDelta );
   }

   /**
    * Send information about progress through channels.
    * @param type Event type.
    * @param severity Progress severity type.
    * @param ticksDelta Size of progress does.
    */
   protected final void progressChanged( ProgressEvent.Type type, MessageSeverity severity, long ticksDelta ) {
      // The parent gets its own event object, built and delivered before any output receiver is
      // called.
      if( _parentReceiver != null ) {
         ProgressEvent parentEvent = new ProgressEvent( type, severity, this, ticksDelta );
         _parentReceiver.showProgress( parentEvent );
      }
      // Receivers are copied under the set's lock and called outside it, so a receiver can add
      // receivers without the copy changing during delivery.
      Collection<IProgressOutputReceiver> list = new ArrayList<IProgressOutputReceiver>();
      synchronized( _outputs ) {
         list.addAll( _outputs );
      }
      // A second snapshot is built for the receivers, so its time can differ slightly from the
      // parent's event.
      ProgressEvent receiverEvent = new ProgressEvent( type, severity, this, ticksDelta );
      for( IProgressOutputReceiver output : list ) {
         output.showProgress( receiverEvent );
      }
      // Detail and stats are cleared after every event, so each one is reported once.
      _sDetail = null;
      _stats = null;
   }
}
