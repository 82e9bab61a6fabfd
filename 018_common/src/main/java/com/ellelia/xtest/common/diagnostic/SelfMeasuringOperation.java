package com.ellelia.xtest.common.diagnostic;

import com.ellelia.xtest.common.profiler.IMeasurable;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

/**
 * Abstract class intended to be used as parent for operations 
 * which can measure themself within performance meter.
 * 
 * @see PerformanceMeter
 */
abstract public class SelfMeasuringOperation implements IMeasurable
  {
  
  /**
   * The meter must not be null; measuredRun dereferences it without checking.
   */
  protected SelfMeasuringOperation( PerformanceMeter meter )
    {
    _meter = meter;
    }

  /**
   * Starts this operation with measurements.
   * @throws Exception Any exception thrown by the measured operation.
   */
  public void measuredRun() throws Exception
    {
    // The meter drives the measurement and calls back into this IMeasurable; any exception it
    // throws propagates to the caller.
    _meter.measure( this );
    }

  private final PerformanceMeter _meter;
  
  }
