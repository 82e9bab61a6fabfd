/*
 * Base for meters identified by a PerformanceMeterId, whose equality and hash come only from that
 * id, so two meter objects with equal ids match as map keys and list entries. Subclasses supply
 * the timing figures, while this class keeps a separate running thread-time share that
 * multithreaded calculations add to.
 */
package com.ellelia.xtest.common.profiler;

import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;

public abstract class PerformanceMeter implements IPerformanceMeter {

  private double _threadTime = 0;
  private PerformanceMeterId _id = null;

  protected PerformanceMeter( PerformanceMeterId id ) {
    _id = id;
  }

  /**
   * {@inheritDoc}
   */
  public void measure( IMeasurable measurable ) throws Exception {
    // stop runs in finally, so the meter is stopped even when the measured code throws, and the
    // exception still propagates.
    start();
    try {
      measurable.run();
    } finally {
      stop();
    }
  }

  public void stop() {
    stop( null );
  }

  public abstract void stop( Object invObject );

  /**
   * {@inheritDoc}
   */
  public boolean equals( Object obj ) {
    if( !(obj instanceof PerformanceMeter) ) {
      return false;
    }
    return _id.equals( ((PerformanceMeter)obj)._id );
  }

  /**
   * {@inheritDoc}
   */
  public int hashCode() {
    return _id.hashCode();
  }

  /**
   * {@inheritDoc}
   */
  public final long getAvgTime() {
    final int invocationCount = getInvocationCount();
    // Integer division of the total: a total of 25 over 4 invocations gives 6; zero invocations
    // give 0 instead of dividing by zero.
    return ( invocationCount == 0 ) ? 0 : getTotalTime() / invocationCount;
  }

  /**
   * {@inheritDoc}
   */
  public abstract int getInvocationCount();

  /**
   * Zero invocations are not shown by default for performance meter
   * instances. Sub-classes should override to change this behavior.
   */
  public boolean showZeroInvocations() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public abstract Object getMaxTimeObject();

  /**
   * {@inheritDoc}
   */
  public abstract long getMaxTime();

  /**
   * {@inheritDoc}
   */
  public abstract long getMinTime();

  /**
   * {@inheritDoc}
   */
  public abstract long getTotalTime();

  public final PerformanceMeterId getId() {
    return _id;
  }

  /**
   * {@inheritDoc}
   */
  public void reset() {
    // Only the thread-time share kept by this class is cleared here.
    _threadTime = 0;
  }

  abstract void merge( PerformanceMeter other );

  /**
   * Accumulates fractional wall time, such as the slices the multithreaded calculation credits to
   * this meter.
   */
  public void addThreadTime( double threadTime ) {
    _threadTime += threadTime;
  }

  public double getThreadTime() {
    return _threadTime;
  }

  public static PerformanceMeter[] EMPTY = new PerformanceMeter[0];

}
