/*
 * Holds one simulated path's state: its own Environment, which also serves as the simple lvalue
 * table, and an optional collection of denied model types. prepareForSimulation resets the
 * inherited state, clears the denied types and swaps in a fresh Environment before the
 * context-driven initialization runs. deepClone copies the environment through the same identity
 * map as the rest of the state.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.dumping.SimulationStateDumper;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.dumper.LValueDumper;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.language.api.IModelType;

import java.util.Collection;
import java.util.IdentityHashMap;

/**
 * Simulation state holding its own environment and the collection of denied types.
 */
public final class PathSimulationState extends SimulationState {

  private Environment _environment = null;
  private Collection<IModelType> _deniedTypes = null;

  public PathSimulationState() {
    super();
    initializeEnvironment();
  }

  private void initializeEnvironment() {
    _environment = new Environment();
  }

  public void prepareForSimulation( IPathElement initialElement, SimulationDirection simulationDirection,
      ISimulationContext simulationContext ) {
    // Uses the direction's own default for whether the initial element is executed.
    prepareForSimulation( initialElement, simulationDirection, simulationContext,
        simulationDirection.executeInitialElement() );
  }

  public void prepareForSimulation( IPathElement initialElement, SimulationDirection simulationDirection,
      ISimulationContext simulationContext,
      boolean bExecuteInitialElement ) {
    super.initialize();
    // Order matters: the inherited state is reset and the denied types cleared before the new
    // environment exists and before USimulationState initializes from the context.
    _deniedTypes = null;
    initializeEnvironment();
    USimulationState.initializeEnvironment( simulationContext, initialElement, simulationDirection, bExecuteInitialElement );
  }

  @Override
  public final ISimpleLValueTable getSimpleLValueTable() {
    // The environment doubles as the lvalue table, so callers get a new object after each
    // prepareForSimulation.
    return getEnvironment();
  }

  public Environment getEnvironment() {
    return _environment;
  }

  /**
   * Deep-clones this state together with its environment.
   **/
  @Override
  public PathSimulationState deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    _DEEP_CLONE_PM.start();
    try {
      PathSimulationState clone = (PathSimulationState)super.deepClone( clones );
      // Cloned through the shared identity map, so an environment already cloned in this pass is
      // not cloned twice.
      clone._environment = UDeepCloning.getClone( clones, _environment );
      return clone;
    } finally {
      _DEEP_CLONE_PM.stop();
    }
  }

  /**
   * Null until setDeniedTypes is called, and null again after each prepareForSimulation.
   */
  public Collection<IModelType> getDeniedTypes() {
    return _deniedTypes;
  }

  public void setDeniedTypes( Collection<IModelType> deniedTypes ) {
    _deniedTypes = deniedTypes;
  }

  @Override
  public String toString() {
    // A new dumper is built on every call, so toString keeps no state between calls.
    SimulationStateDumper dumper = new SimulationStateDumper( new LValueDumper( true ) );
    return dumper.getDump( this );
  }

  /**
   * Performance meter used by the {@link #deepClone(IdentityHashMap)} method.
   */
  private final static PerformanceMeter _DEEP_CLONE_PM = UProfiler.getMeter( "PathSimulationState.deepClone" );

}
