/*
 * Assigns a fixed true or false constant to a target region, building the constant from the
 * region's own type at simulation time. getInstance hands out one of two shared instances, one per
 * truth value.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;

public final class LogicalValueAssignmentSimulator extends AbstractValueAssignmentSimulator
{
  private final boolean                               _value;

  private LogicalValueAssignmentSimulator( boolean value ) {
    // Uses assignment info for flag value 0, the same default the single-argument
    // NewValueAssignmentSimulator constructor uses for no flags.
    super( RegionAssignmentInfo.getOrCreate( 0L ) );
    _value = value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Value getValueToAssign( ISimulationContext ctx, Region region ) {
    // The constant takes the target region's type, so one shared instance serves regions of any
    // type.
    IModelGeneralType type = USimulationState.getType( region );
    return UConstant.getLogicalConstant( type, _value );
  }

  public static IAssignmentSimulator getInstance( boolean value ) {
    return value ? _TRUE_ASSIGNMENT_SIMULATOR : _FALSE_ASSIGNMENT_SIMULATOR;
  }

  private static final IAssignmentSimulator _TRUE_ASSIGNMENT_SIMULATOR  = new LogicalValueAssignmentSimulator( true );
  private static final IAssignmentSimulator _FALSE_ASSIGNMENT_SIMULATOR = new LogicalValueAssignmentSimulator( false );
}
