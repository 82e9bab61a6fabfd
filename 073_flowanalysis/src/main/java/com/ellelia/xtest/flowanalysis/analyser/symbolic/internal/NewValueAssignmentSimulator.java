/*
 * Assigns a fixed right-hand value to the target region through the base class simulation,
 * optionally followed by a value provider assignment that the simulation direction carries out.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

public class NewValueAssignmentSimulator extends AbstractValueAssignmentSimulator
{
  private final Value          _rhsValue;
  /**
   * Set only by the three-argument constructor; while null, simulate performs the plain assignment
   * alone.
   */
  private IValueProvider       _valueProvider = null;

  public NewValueAssignmentSimulator( Value rhsValue, RegionAssignmentInfo info ) {
    super( info );
    _rhsValue = rhsValue;
  }
  
  public NewValueAssignmentSimulator( Value rhsValue, RegionAssignmentInfo info, IValueProvider valueProvider ) {
    this( rhsValue, info );
    _valueProvider = valueProvider;
  }

  public NewValueAssignmentSimulator( Value rhsValue ) {
    // Flag value 0 is the default assignment info.
    this( rhsValue, RegionAssignmentInfo.getOrCreate( 0L ) ); // no flags by default
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Value getValueToAssign( ISimulationContext ctx, Region targetRegion ) {
    // Context and target region are ignored: every target receives the same value given at
    // construction.
    return _rhsValue;
  }

  /**
   * Returns RHS value for this assignment.
   */
  public Value getRhsValue() {
    return _rhsValue;
  }

  /**
   * Simulates the assignment and, if a value provider is set, also executes the value provider assignment.
   */
  @Override
  public void simulate( ISimulationContext ctx, Region targetRegion, SimulationDirection direction ) {
    // The value provider step is handed to the direction only after the base assignment has been
    // simulated on the same target region.
    super.simulate( ctx, targetRegion, direction );
    if( _valueProvider != null ) {
      direction.executeValueProviderAssignment( ctx, _valueProvider, targetRegion );
    }
  }
}
