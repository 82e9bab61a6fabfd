/*
 * Counts work done against a total, both as doubles, and reports changes through the realTask and
 * realWorked hooks, which do nothing here and which subclasses can override. A total of -1 means
 * unknown, and reported work is then ignored. Cancellation is a plain flag set through the base
 * class.
 */
package com.ellelia.xtest.common.progress.depr;

import com.ellelia.xtest.common.text.UString;

import java.text.MessageFormat;

public class ParasoftProgressMonitor extends AbstractParasoftProgressMonitor {

   // fields
   private boolean _bCanceled = false;
   private double _done = 0;
   private String _sTaskName = null;
   private double _total = -1.0;

   private static final String MESSAGE_FORMAT = "{0}/{1}{2}{3}";
   private static final String CANCELLED_LABEL = " (canceled)";

   @Override
   public void beginTask( String sName, int totalWork ) {
      setTaskName( sName );
      realTask( sName );
      _total = totalWork;
   }

   @Override
   public void done() {
      internalWorked( _total - _done );
      _done = _total;
   }

   @Override
   public final void internalWorked( double work ) {
      if( isUnknownTotal() ) {
         return;
      }
      // Clamps done so it never passes the total and hands realWorked only the applied amount:
      // total 10, done 8 and worked(5) give done 10 and real 2.
      double newDone = Math.min( _total, _done + work );
      double real = newDone - _done;
      _done = newDone;
      realWorked( real );
   }

   @Override
   public boolean isCanceled() {
      return _bCanceled;
   }

   @Override
   protected void setCanceledInternal( boolean bValue ) {
      _bCanceled = bValue;
   }

   @Override
   public final void setTaskName( String sName ) {
      _sTaskName = sName;
      realTask( _sTaskName );
   }

   @Override
   public final void subTask( String sSubtaskName ) {
      // Without a task name the subtask name stands alone, otherwise it reads as "task: subtask",
      // for example "Build: Compile".
      realTask( UString.isEmpty( _sTaskName ) ? sSubtaskName : _sTaskName + ": " + sSubtaskName );
   }

   @Override
   public String toString() {
      // Shows done over total with the name and a canceled mark, such as "3/10.0 Scan (canceled)"
      // in an English locale.
      return MessageFormat.format( MESSAGE_FORMAT, _done, isUnknownTotal() ? "unknown" : Double.toString( _total ), _sTaskName != null ? " " + _sTaskName : "",
            _bCanceled ? CANCELLED_LABEL : "" );
   }

   protected void realTask( String sTaskName ) {
   }

   protected void realWorked( double work ) {
   }

   @Override
   public final void worked( int work ) {
      internalWorked( work );
   }

   @Override
   public void detailSubTask( String sName ) {
      subTask( sName );
   }

   protected final double getCompleted() {
      return _done;
   }

   protected final double getTotal() {
      return _total;
   }

   /**
    * Only exactly -1.0 counts as unknown; other negative totals are treated as known.
    */
   protected boolean isUnknownTotal() {
      if( _total == -1.0 ) {
         return true;
      }
      return false;
   }
}
