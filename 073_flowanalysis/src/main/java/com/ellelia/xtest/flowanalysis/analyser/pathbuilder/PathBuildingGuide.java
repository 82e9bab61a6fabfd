package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.USimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

/**
 * Path building guide used with symbolic simulation: besides the call graph it answers branch
 * conditions and switch values from the simulation state of the path, so branches that cannot be
 * taken are not built.
 */
public class PathBuildingGuide extends SimplePathBuildingGuide {

  public PathBuildingGuide( IMethodCallGraph methodCallGraph ) {
    super( methodCallGraph );
  }

  /**
   * Prepares the simulation of the path: the state starts at the element added first, with the
   * variables of its method on the call stack.
   */
  @Override
  public void prepareForSimulation( FlowPath currentPath, SimulationDirection direction ) {
    // Paths without a simulation context are left unprepared.
    if( currentPath.getSimulationContext() != null ) {
      USimulationContext.prepareForSimulation( direction, currentPath );
    }
  }

  /**
   * Returns the value of the condition in the state when it is a known constant, else null.
   */
  @Override
  public Boolean getBooleanValue( AbstractSimulationState simulationState, ISimpleExpression branchingExpression ) {
    // A null result means the value of the condition is not known.
    Constant constant = getConstantValue( simulationState, branchingExpression );
    if( constant == null ) {
      return null;
    }
    // The constant is converted to a logical value. When that gives no BooleanConstant, the result
    // is unknown (null).
    Constant logical = UConstant.getBooleanValueConstant( constant );
    if( logical instanceof BooleanConstant ) {
      return Boolean.valueOf( ( (BooleanConstant)logical ).getValue() );
    }
    return null;
  }

  @Override
  public Constant getConstantValue( AbstractSimulationState simulationState, ISimpleExpression expression ) {
    // Without a state or an expression no value can be read.
    if( simulationState == null || expression == null ) {
      return null;
    }
    Value value = USimulationStateReading.getValue( simulationState, expression );
    // Only constant values are returned; any other value counts as unknown.
    return value instanceof Constant ? (Constant)value : null;
  }
}
