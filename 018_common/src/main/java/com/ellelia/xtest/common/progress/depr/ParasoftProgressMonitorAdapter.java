/*
 * Lets an IParasoftProgressMonitor be used as an IProgressMonitor by forwarding each call to the
 * wrapped source. startTask maps to beginTask, tick and ticks to worked, endTask to done, and
 * every form of currentDetail to subTask. Stats, count formatters, display hints and the
 * cancelable flag are dropped.
 */
package com.ellelia.xtest.common.progress.depr;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressCountFormatter;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressStats;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;

public class ParasoftProgressMonitorAdapter implements IProgressMonitor {

  public ParasoftProgressMonitorAdapter( IParasoftProgressMonitor source ) {
    _source = source;
  }

  @Override
  public void cancel() {
    _source.setCanceled( true );
  }

  @Override
  public boolean isCanceled() {
    return _source.isCanceled();
  }

  @Override
  public void startTask() {
    // A null label and an UNKNOWN total mean a ParasoftProgressMonitor source ignores any later
    // ticks.
    _source.beginTask( null, IParasoftProgressMonitor.UNKNOWN );
  }

  @Override
  public void startTask( String sTaskName ) {
    _source.beginTask( sTaskName, IParasoftProgressMonitor.UNKNOWN );
  }

  @Override
  public void startTask( long totalTicks ) {
    // Long.intValue keeps only the low 32 bits, so 4294967301 ticks become 5.
    _source.beginTask( "", new Long( totalTicks ).intValue() );
  }

  @Override
  public void startTask( String sTaskName, long totalTicks ) {
    _source.beginTask( sTaskName, new Long( totalTicks ).intValue() );
  }

  @Override
  public void currentDetail( String sDetailDescription ) {
    currentDetail( sDetailDescription, false );
  }

  @Override
  public void currentDetail( String sDetailDescription, boolean bShow ) {
    // bShow is ignored, so both overloads end in the same subTask call.
    _source.subTask( sDetailDescription );
  }

  @Override
  public void currentDetail( String sDetailDescription, MessageSeverity severity ) {
    _source.subTask( sDetailDescription );
  }

  @Override
  public void currentStats( IProgressStats stats ) {
  // IParasoftProgressMonitor not supported
  }

  @Override
  public void currentStats( IProgressStats stats, boolean unused ) {
  // IParasoftProgressMonitor not supported
  }

  @Override
  public void setCountFormatter( IProgressCountFormatter counter ) {
  // IParasoftProgressMonitor not supported
  }

  @Override
  public void tick() {
    _source.worked( 1 );
  }

  @Override
  public void ticks( long ticks ) {
    _source.worked( new Long( ticks ).intValue() );
  }

  @Override
  public IProgressMonitor subTask() {
    // The child wraps the same source, so it sees the source's cancel state and its cancellations
    // reach the source.
    return new ParasoftProgressMonitorAdapter( new ParasoftSubProgressMonitor( _source,
                                                                               IParasoftProgressMonitor.UNKNOWN ) );
  }

  @Override
  public IProgressMonitor subTask( long allocatedTicks ) {
    // The child's own beginTask total is scaled to this allocation: with 10 allocated ticks and a
    // child total of 100, each child tick sends 0.1 to the source.
    return new ParasoftProgressMonitorAdapter( new ParasoftSubProgressMonitor( _source,
                                                                               new Long( allocatedTicks ).intValue() ) );
  }

  @Override
  public void endTask() {
    _source.done();
  }

  @Override
  public void setDisplayHints( ProgressDisplayHints displayHints ) {
  // ProgressDisplayHints not supported
  }

  @Override
  public void setIsCancelable( boolean isCancelable ) {
  // IParasoftProgressMonitor not supported
  }

  private final IParasoftProgressMonitor _source;

}
