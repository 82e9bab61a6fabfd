/*
 * Connects a progress monitor to a stream of output elements: the constructor starts the monitor's
 * task, exitIterator wraps the outputs once, and each element taken from the wrapper goes through
 * itemOut, which ticks by default. When the wrapped iteration ends, allOut runs and then the task
 * ends. Subclasses hook in through itemOut, through fetchNextCustom, which can supply elements
 * ahead of the source, and through allOut, and may set _stats for getETA. A monitor without the
 * modifiable interface is wrapped in MonitorWrapper, whose tick counters always read -1.
 */
package com.ellelia.xtest.common.controller.progress;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IModifiableProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressCountFormatter;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressStats;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.iterators.AbstractIterator;
import com.ellelia.xtest.common.progress.AbstractProgressStats;

import java.util.Iterator;

/**
 * Template class for connecting progress monitor to elements
 * retrieved from input iterator.
 * @param <OUT> type of the iterated elements
 */
public class IteratorsProgressManager<OUT>
{
  protected final IModifiableProgressMonitor _monitor;
  /**
   * -1 when no total is known; startTask receives it unchanged.
   */
  protected final long _lTotalTicks;

  /**
   * getETA requires a subclass to have set this.
   */
  protected AbstractProgressStats _stats = null;

  /**
   * Non-null once exitIterator has run, which blocks a second wrapper.
   */
  private IteratorsProgressManager<OUT>.ProgressOutIterator _exit = null;

  public IteratorsProgressManager(String sTaskName, IProgressMonitor monitor, ProgressDisplayHints hints)
  {
    this(sTaskName, -1, monitor, hints);
  }

  public IteratorsProgressManager(String sTaskName, long lTotalCount, IProgressMonitor monitor, ProgressDisplayHints hints)
  {
    _lTotalTicks = lTotalCount;
    // A monitor that is not modifiable is wrapped, and a warning is logged unless it is the empty
    // monitor.
    if (monitor instanceof IModifiableProgressMonitor)
    {
      _monitor = (IModifiableProgressMonitor)monitor;
    }
    else
    {
      if (!(monitor instanceof EmptyProgressMonitor))
      {
        Logger.getLogger().warn("Unexpected monitor type in " + // $NON-NLS-1$
          this.getClass().getName() + // $NON-NLS-1$
          " using default wrapper"); // $NON-NLS-1$
      }
      _monitor = new MonitorWrapper(monitor);
    }

    // Hints are applied before startTask; null hints leave the monitor's own settings untouched.
    if (hints != null)
    {
      _monitor.setDisplayHints(hints);
    }
    _monitor.startTask(sTaskName, _lTotalTicks);
  }

  public long getETA()
  {
    // With a MonitorWrapper both tick counts passed here are -1.
    return _stats.getTimeLeftEstimate(_monitor.getGatheredTicks(), _monitor.getRemainingTicks());
  }

  public final Iterator<OUT> exitIterator(Iterator<OUT> outputs)
  {
    if (_exit != null)
    {// We don't support for multiple usage of this method because of monitor end from generated iterator.
      throw new IllegalStateException("Exit iterator already created.");
    }
    _exit = new ProgressOutIterator(outputs);
    return _exit;
  }

  /**
  * Override this method in order to read the output stats
  */
  protected void itemOut(OUT item)
  {
    updateMonitor();
  }

  protected void updateMonitor()
  {
    _monitor.tick();
  }

  /**
   * Returning null means no custom element, so fetchNext falls through to the wrapped iterator.
   */
  protected OUT fetchNextCustom()
  {
    return null;
  }

  protected void allOut()
  {
    //Nothing to do here
  }

  private final class ProgressOutIterator extends AbstractIterator<OUT>
  {
    private final Iterator<OUT> _outputsIterator;

    private ProgressOutIterator(Iterator<OUT> outputs)
    {
      _outputsIterator = outputs;
    }

    @Override
    protected void iterationEnded()
    {
      // The superclass hook runs first, then allOut before endTask, so subclass summaries are
      // reported while the task is still open.
      super.iterationEnded();
      allOut();
      _monitor.endTask();
    }

    @Override
    protected OUT fetchNext()
    {
      // Custom elements take priority; the next source element is taken only when fetchNextCustom
      // gives null.
      OUT next = fetchNextCustom();
      if (next == null && _outputsIterator.hasNext())
      {
        next = _outputsIterator.next();
      }
      // A null element is returned without calling itemOut, so neither an exhausted source nor a
      // null source element ticks the monitor.
      if (next != null)
      {
        itemOut(next);
      }
      return next;
    }
  }

  /**
   * Adapts a plain progress monitor to the modifiable progress monitor interface.
   */
  private static final class MonitorWrapper implements IModifiableProgressMonitor
  {
    private final IProgressMonitor _wrappedMonitor;

    public MonitorWrapper(IProgressMonitor monitor)
    {
      _wrappedMonitor = monitor;
    }

    @Override
    public void setDisplayHints(ProgressDisplayHints progressOutputHints)
    {
      _wrappedMonitor.setDisplayHints(progressOutputHints);
    }

    @Override
    public void setCountFormatter(IProgressCountFormatter countFormatter)
    {
      _wrappedMonitor.setCountFormatter(countFormatter);
    }

    @Override
    public void startTask()
    {
      _wrappedMonitor.startTask();
    }

    @Override
    public void startTask(String sName)
    {
      _wrappedMonitor.startTask(sName);
    }

    @Override
    public void startTask(long lTicks)
    {
      _wrappedMonitor.startTask(lTicks);
    }

    @Override
    public void startTask(String sName, long lTicks)
    {
      _wrappedMonitor.startTask(sName, lTicks);
    }

    @Override
    public void currentDetail(String sDetailDescription)
    {
      _wrappedMonitor.currentDetail(sDetailDescription);
    }

    @Override
    public void currentDetail(String sDetailDescription, boolean bShow)
    {
      _wrappedMonitor.currentDetail(sDetailDescription, bShow);
    }

    @Override
    public void currentDetail(String sDetailDescription, MessageSeverity severity)
    {
      _wrappedMonitor.currentDetail(sDetailDescription, severity);
    }

    @Override
    public void currentStats(IProgressStats stats)
    {
      _wrappedMonitor.currentStats(stats);
    }

    @Override
    public void currentStats(IProgressStats stats, boolean bShow)
    {
      _wrappedMonitor.currentStats(stats, bShow);
    }

    @Override
    public void tick()
    {
      _wrappedMonitor.tick();
    }

    @Override
    public void ticks(long lTicks)
    {
      _wrappedMonitor.ticks(lTicks);
    }

    @Override
    public IProgressMonitor subTask()
    {
      return _wrappedMonitor.subTask();
    }

    @Override
    public IProgressMonitor subTask(long lAllocatedTicks)
    {
      return _wrappedMonitor.subTask(lAllocatedTicks);
    }

    @Override
    public void endTask()
    {
      _wrappedMonitor.endTask();
    }

    @Override
    public boolean isCanceled()
    {
      return _wrappedMonitor.isCanceled();
    }

    @Override
    public void cancel()
    {
      _wrappedMonitor.cancel();
    }

    /**
     * Ignored: the wrapper keeps no tick counts, and getGatheredTicks and getRemainingTicks report
     * -1 regardless.
     */
    @Override
    public void setRemainingTicks(long remainingTicks)
    {
      //Nothing to do here
    }

    @Override
    public long getGatheredTicks()
    {
      return -1;
    }

    @Override
    public long getRemainingTicks()
    {
      return -1;
    }

    /**
     * Runs the runnable directly on the calling thread, with no cancellation handling around it.
     */
    public void nonCancelableSection(Runnable runnable)
    {
      runnable.run();
    }
  }
}
