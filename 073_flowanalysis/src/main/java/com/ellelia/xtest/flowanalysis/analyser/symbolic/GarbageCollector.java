package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;

/**
 * Removes elements of symbolic simulation environment. Proxy to {@link GarbageCollectorJob}.
 */
public class GarbageCollector {

  /**
   * Holds no state of its own; each call builds a fresh job, so the shared instance can be reused.
   */
  public static final GarbageCollector INSTANCE = new GarbageCollector();

  private static final PerformanceMeter _PROFILER = UProfiler.getMeter( "Garbage collector" );

  /**
   * Removes only one <code>Region</code> with one appropriate <code>Value</code> which typically is
   * <code>Reference</code>. This is useful in situations when we want to remove variable and
   * leave rest of compound unchanged.
   * @param region        region to remove
   * @param simContext    symbolic simulation context
   */
  public final void removeRegionWithReference( Region region, ISimulationContext simContext ) {
    // Every public entry point times itself and stops in finally, so a failing removal still
    // closes the measurement.
    _PROFILER.start();
    try {
      // Without a variable to remove, any region still named by an lvalue counts as used and is
      // kept.
      final GarbageCollectorJob job = createJob( simContext, /*setUnvisited*/null );
      job.removeRegionWithReference( region );
    }
    finally {
      _PROFILER.stop();
    }
  }

  /**
   * Removes given region along with all related structures, eg.: nested fields, related values.
   * @param region        region to remove
   * @param simContext    symbolic simulation context
   * @param setUnvisited  variable that is being removed, may be null
   */
  public final void removeRegion( Region region, ISimulationContext simContext,
                           ISimpleLValue setUnvisited )
  {
    _PROFILER.start();
    try {
      // Passing the departing variable lets its own region be removed when the guide allows it,
      // even though the variable still maps to it.
      final GarbageCollectorJob job = createJob( simContext, setUnvisited );
      job.removeRegion( region );
    }
    finally {
      _PROFILER.stop();
    }
  }

  /**
   * Removes given region along with all related structures, eg.: nested fields, related values.
   * @param region        region to remove
   * @param simContext    symbolic simulation context
   */
  public final void removeRegion( Region region, ISimulationContext simContext ) {
    removeRegion( region, simContext, /*setUnvisited*/null );
  }

  /**
   * Removes given value and all related structures, eg.: related regions.
   * Value holders are NOT updated.
   * @param value         value to remove
   * @param simContext    symbolic simulation context
   */
  public final void removeValue( Value value, ISimulationContext simContext ) {
    _PROFILER.start();
    try {
      final GarbageCollectorJob job = createJob( simContext, /*setUnvisited*/null );
      job.removeValue( value );
    }
    finally {
      _PROFILER.stop();
    }
  }

  /**
   * Forcibly removes the given value and all related structures from simulation, eg.: facts or
   * related regions. Value holders are NOT updated.
   */
  public final void forceRemoveValue( UnknownValue value, ISimulationContext simContext ) {
    _PROFILER.start();
    try {
      final GarbageCollectorJob job = createJob( simContext, /*setUnvisited*/null );
      job.forceRemoveValue( value );
    }
    finally {
      _PROFILER.stop();
    }
  }

  /**
   * Removes given fact from the values it refers to and schedules removal of those values.
   * @param fact          fact to remove
   * @param mods          modifications to which value removals are added
   * @param simContext    symbolic simulation context
   */
  public final void removeFact( IFact fact, Modifications mods, ISimulationContext simContext ) {
    _PROFILER.start();
    try {
      // Wrapped so that removals triggered by fact removal do not fire events on the caller's
      // listener.
      ISimulationContext emptySimContext = new EmptyListenerSimulationContext( simContext );
      final GarbageCollectorJob job = createJob( emptySimContext, /*setUnvisited*/null );
      // Value removals are only added to mods here; they take effect when the caller applies them.
      job.removeFact( fact, mods );
    }
    finally {
      _PROFILER.stop();
    }
  }

  /**
   * Override point for supplying a different job per call.
   */
  protected GarbageCollectorJob createJob( ISimulationContext context,
                                           ISimpleLValue setUnvisited )
  {
    return new GarbageCollectorJob( context, setUnvisited );
  }

}
