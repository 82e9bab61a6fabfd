package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IModifiableProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressCountFormatter;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressStats;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.progress.ProgressMonitor.ProgressEvent.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Description of monitored progress. It could have sub-monitors which will have parent.
 * Progress monitor is not thread safe, so it must be used from the same thread that creates it.
 * Only subtasks should be created and used from other threads.
 */
public class ProgressMonitor implements IModifiableProgressMonitor
{
  /*
   * Implementation annotation: ProgressEvent generation relies on this class state.
   * If any new fields are added that carry some information, make sure those are
   * propagated with events.
   */

  private final static String UNNAMED_TASK = "";

  /**
   * Low level callback for processing progress events (presenting the progress) coming from the asynchronous
   * job on background thread.
   */
  public interface IProgressOutputReceiver
  {
    public void showProgress( ProgressEvent ev );
  }

  /**
   * Immutable value object carrying progress change related data
   */
  public final static class ProgressEvent
  {

    public static enum Type
    {
      TaskStarted, Tick, TaskEnded, TaskCanceled, AttributeChange
    }

    public final Type type;
    /**
     * Severity of the message.
     * NOTE: not all events have severity.
     */
    public final MessageSeverity severity;

    public final int sourceHash;

    final public ProgressDisplayHints outputHints;
    final public IProgressStats progressStats;
    final public IProgressCountFormatter progressCounter;

    /**
     * System time: acquired when event occurs.
     * See {@link System#currentTimeMillis()}
     */
    public final long lTime;

    final public long lGatheredTicks;
    final public long lTotalTicks;
    final public long lRemainingTicks;

    /**
     * Ticks that was successfully scheduled (reported) since last event.
     */
    final public long lTicksDelta;

    /*
     * Progress data hierarchy of the current task
     */

    public final String asCurrentTask[]; // [0] is root of the tree (for sub-task)

    final public boolean bMeasurableTask;
    final public boolean bUnnamedTask;
    final public String sDetail;

    final public double dCurrentRootProgress;
    final public double dCurrentProgress;

    final public boolean bIsRoot;
    final public boolean bIsLeaf;

    /**
     * Snapshots the source monitor's state at creation time, so the values stay fixed even if the
     * monitor changes afterwards.
     */
    private ProgressEvent( Type eventType, MessageSeverity eventSeverity,
        ProgressMonitor source, long ticksDelta )
    {
      sourceHash = source.hashCode();

      lTime = System.currentTimeMillis();
      type = eventType;
      severity = eventSeverity;
      outputHints = source._outputHints;

      progressCounter = source._counter;
      progressStats = source._stats;

      // starts from outer-most bubble down to self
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

    private static String[] buildTaskHierarchy( ProgressMonitor source )
    {
      // Using this to be able notify ALL levels
      List<String> tasks = new ArrayList<String>();

      while( source != null ) {
        if( source.isTaskRunning() && !source.isUnnamedTask() ) {
          tasks.add( source._sCurrentTask );
        }

        if( source._parentReceiver != null ) {
          source = source._parentReceiver.getMonitor();
        } else {
          source = null;
        }
      }

      Collections.reverse( tasks );

      return tasks.toArray( new String[tasks.size()] );
    }
    
    private static double countRootProgress( ProgressMonitor source )
    {
      // Walks parent links to the root monitor; the result is that root's own progress fraction.
      while( !isRoot( source ) ) {
        source = source._parentReceiver.getMonitor();
      }
      
      return countCurrentProgress( source );
    }
    
    private static double countCurrentProgress( ProgressMonitor source )
    {
      if( !source.isMeasurableTask() ) { //no known ticks, return 0.0
        return 0;
      }
      // Integer percent truncated to two decimals of a fraction, e.g. 7 of 9 ticks gives
      // floor(700/9)=77, then 0.77. Guarded by isMeasurableTask so the total is never zero here.
      return Math.floor( 100L * source._lGatheredTicks / source._lTotalTicks ) / 100.0;
    }

    private static boolean isLeaf( ProgressMonitor source )
    {
      // there is child and it is running
      synchronized( source._runningChildMonitors ) {
        for( ProgressMonitor child : source._runningChildMonitors ) {
          if( child.isTaskRunning() ) {
            return false;
          }
        }
      }
      return true;
    }
    
    private static boolean isRoot( ProgressMonitor source )
    {
      return source._parentReceiver == null ? true : false;
    }

    @Override
    public String toString()
    {
      return Arrays.asList( asCurrentTask ) + ": " + type;
    }
  }

  private final Set<ProgressMonitor> _runningChildMonitors = Collections.synchronizedSet( new HashSet<ProgressMonitor>() );

  /*
   * List of all post levels receivers
   */
  private final Set<IProgressOutputReceiver> _outputs = Collections.synchronizedSet( new HashSet<IProgressOutputReceiver>() );
  protected ParentProgressReceiver _parentReceiver = null;

  /**
   * Name of current task:
   * - when null (default) there is no progress in monitor
   * - when empty - current task is "::sub" task of parent.
   */
  protected String _sCurrentTask = null;
  protected String _sDetail = null;
  protected boolean _bTaskEnded = false;
  protected boolean _bTaskCanceled = false;
  protected long _lTotalTicks = 0;
  protected long _lGatheredTicks = 0;
  protected long _lRemainingTicks = 0;

  private IProgressStats _stats = null;
  private IProgressCountFormatter _counter = null;
  private ProgressDisplayHints _outputHints = null;
  private TicksConverter _ticksConverter = new TicksConverter( -1, 0 );

  /**
   * Adds an output receiver
   */
  public void addOutputReceiver( IProgressOutputReceiver out )
  {
    _outputs.add( out );
  }

  public void setDisplayHints( ProgressDisplayHints outputHints )
  {
    // allow overriding within current scope only if not propagated from parent.
    if( (_outputHints == null) || !_outputHints.bOverrideChildren ) {
      _outputHints = outputHints;
    }
  }
  
  public void setCountFormatter( IProgressCountFormatter counter )
  {
    _counter = counter;
  }

  public void startTask()
  {
    // undetermined monitoring mode
    startTaskImpl( UNNAMED_TASK, -1 );
  }

  /**
   * {@inheritDoc}
   * <p/>
   * Being it progress bar or other view, this method will start in undetermined monitoring mode
   */
  public void startTask( String sName )
  {
    // undetermined monitoring mode
    startTaskImpl( sName, -1 );
  }

  public void startTask( long lTicks )
  {
    // more determined monitoring mode (scale-able reporting mode)
    startTaskImpl( UNNAMED_TASK, lTicks );
  }

  public void startTask( String sName, long lTicks )
  {
    // more determined monitoring mode (scale-able reporting mode)
    startTaskImpl( sName, lTicks );
  }

  private void startTaskImpl( String sName, long lTicks )
  {
    // A monitor runs one task at a time; startTask must follow an endTask or cancel of the
    // previous task.
    if( isTaskRunning() ) {
      throw new IllegalStateException( "Other task is not ended yet: " + _sCurrentTask );
    }
    _sCurrentTask = sName;
    _sDetail = null;
    _bTaskEnded = false;
    _bTaskCanceled = false;
    _lTotalTicks = lTicks;
    _lGatheredTicks = 0;
    _lRemainingTicks = lTicks;
    // Starts with a one-to-one mapping between reported ticks and gathered ticks; a negative total
    // counts each tick as one.
    _ticksConverter = new TicksConverter( lTicks, lTicks );
    progressChanged( Type.TaskStarted );
  }

  public void currentDetail( String sDetailDescription )
  {
    currentDetail( sDetailDescription, null, false );
  }

  public void currentDetail( String sDetailDescription, boolean bShow )
  {
    currentDetail( sDetailDescription, null, bShow );
  }

  public void currentDetail( String sDetailDescription, MessageSeverity severity )
  {
    currentDetail( sDetailDescription, severity, true );
  }

  private void currentDetail( String sDetailDescription, MessageSeverity severity, boolean bShow )
  {
    // Repeating the same detail is ignored, even when it is requested to show.
    if( UObject.equals( _sDetail, sDetailDescription ) ) {
      return;
    }

    _sDetail = sDetailDescription;
    if( bShow ) {
      progressChanged( Type.AttributeChange, severity, 0 );
    }
  }

  public void currentStats( IProgressStats stats )
  {
    currentStats( stats, false );
  }

  public void currentStats( IProgressStats stats, boolean bShow )
  {
    _stats = stats;
    if( bShow ) {
      progressChanged( Type.AttributeChange );
    }
  }

  public IProgressMonitor subTask()
  {
    return subTask( -1 );
  }

  public IProgressMonitor subTask( long lAllocatedTicks )
  {
    // The child receives a copy of the current receivers and hints; receivers added to this
    // monitor later do not reach an existing child.
    ProgressMonitor ret = new ProgressMonitor();
    ret._parentReceiver = new ParentProgressReceiver( this, ret, lAllocatedTicks );

    ret._outputs.addAll( _outputs );
    if( _outputHints != null ) {
      ret._outputHints = _outputHints;
    }

    return ret;
  }

  void subTaskStarted( ProgressMonitor childMonitor )
  {
    _runningChildMonitors.add( childMonitor );
  }

  void subTaskEnded( ProgressMonitor childMonitor )
  {
    _runningChildMonitors.remove( childMonitor );
  }

  public void setRemainingTicks( long remainingTicks )
  {
    // Rescales future ticks so that remainingTicks reported ticks fill exactly the ticks still
    // missing from the total, e.g. 40 missing over 10 remaining gives 4 per tick.
    _ticksConverter = new TicksConverter( getBaseRemainingTicks(), remainingTicks );
    _lRemainingTicks = remainingTicks;
  }
  
  public long getRemainingTicks()
  {
    return _lRemainingTicks;
  }
  
  private long getBaseRemainingTicks()
  {
    if( isMeasurableTask() ) {
      return _lTotalTicks - _lGatheredTicks;
    } else {
      return -1;
    }
  }

  public long getGatheredTicks()
  {
    return _lGatheredTicks;
  }

  public void tick()
  {
    ticks( 1 );
  }

  public void ticks( long lTicks )
  {
    incrementTicksNoFlush( lTicks );
  }

  void incrementTicksNoFlush( long lTicks )
  {
    // The converted amount is added to gathered ticks, while the remaining count drops by the raw
    // number and stays at zero or above.
    _lGatheredTicks += _ticksConverter.getTicksEquivalent( lTicks );
    _lRemainingTicks -= lTicks;
    _lRemainingTicks   = Math.max( 0, _lRemainingTicks );
    if( isMeasurableTask() ) {
      // Gathered ticks never exceed the total for measurable tasks.
      _lGatheredTicks = Math.min( _lGatheredTicks, _lTotalTicks );
    }
    progressChanged( Type.Tick, lTicks );
  }

  public void endTask()
  {
    // just updates progress - no need to error check as errors are checked on start task, and if end was missed,
    // sub-monitor will still be running (isTaskRunning).
    if( isMeasurableTask() ) {
      // Ending or canceling fills a measurable task to 100% before the event is sent.
      _lGatheredTicks = Math.max( _lTotalTicks, _lGatheredTicks );
    }

    progressChanged( Type.TaskEnded );
    _sDetail = null;
    _bTaskEnded = true;
  }

  public void cancel()
  {
    // just updates progress
    if( isMeasurableTask() ) {
      _lGatheredTicks = Math.max( _lTotalTicks, _lGatheredTicks );
    }

    progressChanged( Type.TaskCanceled );
    _sDetail = null;
    _bTaskCanceled = true;
  }

  public boolean isCanceled()
  {
    if( _parentReceiver != null ) {
      // Canceling any ancestor also cancels this monitor.
      return _parentReceiver.getMonitor().isCanceled() || _bTaskCanceled;
    }

    return _bTaskCanceled;
  }

  /*-----------------------------------------------------*
   * Functional hooks for any better implementations
   *-----------------------------------------------------*/

  /**
   * Just execute the runnable here.
   */
  public void nonCancelableSection( Runnable runnable )
  {
    runnable.run();
  }

  /**
   * Tests if task is started but not ended.
   */
  protected boolean isTaskRunning()
  {
    return (_sCurrentTask != null) && !_bTaskEnded && !_bTaskCanceled;
  }

  /**
   * Tests is task total units is known (WARNING: not if each ended or finished)
   */
  protected boolean isMeasurableTask()
  {
    // Zero or negative totals, such as the -1 from startTask without ticks, mean no known
    // progress.
    return _lTotalTicks > 0;
  }

  protected boolean isUnnamedTask()
  {
    return UNNAMED_TASK.equals( _sCurrentTask );
  }

  private void progressChanged( ProgressEvent.Type type )
  {
    progressChanged( type, null, 0 );
  }
  
  private void progressChanged( ProgressEvent.Type type, long ticksDelta )
  {
    progressChanged( type, null, ticksDelta );
  }

  protected final void progressChanged( ProgressEvent.Type type, MessageSeverity severity, long ticksDelta )
  {
    // inform others
    if( _parentReceiver != null ) {
      ProgressEvent parentEvent = new ProgressEvent( type, severity, this, ticksDelta );
      _parentReceiver.showProgress( parentEvent );
    }

    Collection<IProgressOutputReceiver> list = new ArrayList<IProgressOutputReceiver>();
    // Copies under the lock so receivers are called without holding it and may add receivers
    // themselves.
    synchronized( _outputs ) {
      list.addAll( _outputs );
    }

    ProgressEvent receiverEvent = new ProgressEvent( type, severity, this, ticksDelta );
    for( IProgressOutputReceiver output : list ) {
      output.showProgress( receiverEvent );
    }

    // Detail and stats apply to a single event only, so each must be set again before the next
    // event.
    _sDetail = null; // clear details on event end
    _stats = null; // clear stats on event end
  }
}
