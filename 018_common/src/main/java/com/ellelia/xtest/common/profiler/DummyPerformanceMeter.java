package com.ellelia.xtest.common.profiler;

/**
 * Meter which measures nothing; handed out while profiling is disabled.
 */
public class DummyPerformanceMeter
  extends PerformanceMeter
{

  public DummyPerformanceMeter()
  {
    // Every instance is built with the same class and name for its id.
    super( PerformanceMeterId.createId( DummyPerformanceMeter.class, "empty" ) );
  }

  @Override
  public void start()
  {
    // nothing measured
  }

  @Override
  public void stop( Object invObject )
  {
    // nothing measured
  }

  @Override
  public int getInvocationCount()
  {
    // Readers of statistics see an empty meter: zero counts and times, and no max-time object.
    return 0;
  }

  @Override
  public Object getMaxTimeObject()
  {
    return null;
  }

  @Override
  public long getMaxTime()
  {
    return 0;
  }

  @Override
  public long getMinTime()
  {
    return 0;
  }

  @Override
  public long getTotalTime()
  {
    return 0;
  }

  @Override
  void merge( PerformanceMeter other )
  {
    // nothing measured
  }
}
