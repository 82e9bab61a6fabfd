/*
 * Presents an older monitor through the IProgressMonitor interface by mapping each call onto it.
 * Tasks map to beginTask, ticks to worked, details to subTask and endTask to done, while stats,
 * count formatters and display hints are ignored. Tick counts are long here and int there, so
 * intValue narrows them, and values outside the int range wrap.
 */
package com.ellelia.xtest.common.progress.depr;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressCountFormatter;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressStats;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;

@SuppressWarnings("deprecation")
public class ParasoftProgressMonitorAdapter implements IProgressMonitor {

   private final IParasoftProgressMonitor _source;

   public ParasoftProgressMonitorAdapter( IParasoftProgressMonitor source ){
      _source = source;
   }

   @Override
   public void cancel() {
      _source.setCanceled( true );
   }

   public boolean isCanceled() {
      return _source.isCanceled();
   }

   /**
    * Passes -1 ticks for an unknown total and a null name, while startTask(long) passes an empty
    * name.
    */
   public void startTask() {
      _source.beginTask( null, -1 );
   }

   public void startTask( String sName ) {
      _source.beginTask( sName, -1 );
   }

   public void startTask( long lTicks ) {
      _source.beginTask( "", Long.valueOf( lTicks ).intValue() );
   }

   public void startTask( String sName, long lTicks ) {
      _source.beginTask( sName, Long.valueOf( lTicks ).intValue() );
   }

   public void currentDetail( String sDetailDescription ) {
      currentDetail( sDetailDescription, false );
   }

   /**
    * Neither the bShow flag nor the severity is used; every detail goes straight to subTask.
    */
   public void currentDetail( String sDetailDescription, boolean bShow ) {
      _source.subTask( sDetailDescription );
   }

   public void currentDetail( String sDetailDescription, MessageSeverity severity ) {
      _source.subTask( sDetailDescription );
   }
   
   @Override
   public void currentStats( IProgressStats stats, boolean bShow ) {
   }
   
   @Override
   public void currentStats( IProgressStats stats ) {
   }

   public void setCountFormatter( IProgressCountFormatter counter ) {
   }

   public void tick() {
      _source.worked( 1 );
   }

   public void ticks( long lTicks ) {
      _source.worked( Long.valueOf( lTicks ).intValue() );
   }

   /**
    * Each child wraps a new sub-monitor over the same source, with -1 when no ticks are allocated.
    */
   public IProgressMonitor subTask() {
      return new ParasoftProgressMonitorAdapter( new ParasoftSubProgressMonitor( _source, -1 ) );
   }

   public IProgressMonitor subTask( long lAllocatedTicks ) {
      return new ParasoftProgressMonitorAdapter( new ParasoftSubProgressMonitor( _source, Long.valueOf( lAllocatedTicks ).intValue() ) );
   }

   public void endTask() {
      _source.done();
   }

   public void setDisplayHints( ProgressDisplayHints verboseProgressHints ) {
   }

   /**
    * Runs the runnable directly on the calling thread without checking cancellation.
    */
   public void nonCancelableSection( Runnable runnable ) {
      runnable.run();
   }
}
