package com.ellelia.xtest.common.api.progress;

import com.ellelia.xtest.common.api.MessageSeverity;

/**
 * Progress monitor which shows nothing and is never canceled.
 */
public final class EmptyProgressMonitor implements IModifiableProgressMonitor
{
  /** The shared instance. */
  public static final EmptyProgressMonitor INSTANCE = new EmptyProgressMonitor();

  /**
   * The constructor is private, so use INSTANCE or getInstance. The monitor holds no state, so one
   * shared object serves every caller.
   */
  private EmptyProgressMonitor()
  {}

  /** @return the shared instance */
  public static EmptyProgressMonitor getInstance()
  {
    return INSTANCE;
  }

  public void setDisplayHints( ProgressDisplayHints displayHints )
  {}

  public void setCountFormatter( IProgressCountFormatter countFormatter )
  {}

  public void startTask()
  {}

  public void startTask( String sName )
  {}

  public void startTask( long lTicks )
  {}

  public void startTask( String sName, long lTicks )
  {}

  public void currentDetail( String sDetailDescription )
  {}

  public void currentDetail( String sDetailDescription, boolean bShow )
  {}

  public void currentDetail( String sDetailDescription, MessageSeverity severity )
  {}

  public void currentStats( IProgressStats stats )
  {}

  public void currentStats( IProgressStats stats, boolean bShow )
  {}

  public void tick()
  {}

  public void ticks( long lTicks )
  {}

  public IProgressMonitor subTask()
  {
    // Sub-tasks are this same monitor, so nesting creates no objects and shows nothing.
    return this;
  }

  public IProgressMonitor subTask( long lAllocatedTicks )
  {
    return this;
  }

  public void endTask()
  {}

  public boolean isCanceled()
  {
    // Never canceled, even after cancel(), so loops that poll this run to the end.
    return false;
  }

  public void cancel()
  {}

  public void setRemainingTicks( long lRemainingTicks )
  {}

  public long getRemainingTicks()
  {
    // Both counters stay 0 whatever ticks are reported.
    return 0;
  }

  public long getGatheredTicks()
  {
    return 0;
  }
}
