package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ValueChange;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ValuesContradictionException;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.util.UVolatile;

/**
 * Common logic for forward simulation of conditional statements.
 */
public abstract class ConditionalStatementExecutor
{
  /**
   * The conditional this executor simulates; set once and never reassigned.
   */
  protected final IConditional _conditional;

  /**
   * Constructor only initialize member variables.
   *
   * @param conditional <code>IfElse</code> for which this <code>ConditionalStatementExecutor</code> will be used.
   */
  protected ConditionalStatementExecutor( IConditional conditional )
  {
    _conditional = conditional;
  }

  protected void execute( ISimulationContext context, Constant branchConstant )
  {
    ISimpleExpression controlValue = _conditional.getControlValue();
    // Volatile control values, errno excepted, may change at any time, so no branch constraint is
    // applied.
    if( UVolatile.isVolatileAndNotErrno( _conditional, controlValue, context ) ) {
      return;
    }

    // A literal control value can only be checked; a mismatch ends the path.
    if( controlValue instanceof Constant ) {
      Constant controlValueConstant = (Constant)controlValue;
      checkKnownControlValue( branchConstant, controlValueConstant, context, controlValue, _conditional );
      return;
    }

    Value previousValue = getControlValue( controlValue, context );

    // A control variable already known as a constant is checked like a literal instead of being
    // reassigned.
    if( previousValue instanceof Constant ) {
      checkKnownControlValue( branchConstant, (Constant)previousValue, context, controlValue, _conditional );
    }
    else {
      applyConstant( previousValue, branchConstant, controlValue, context );
    }
  }

  /**
   * Executes simulation of the <code>IfElse</code>.
   *
   * @param context The simulation context.
   * @param caseElement Statement chosen for execution from <code>IConditional</code>.
   */
  public abstract void execute( ISimulationContext context, IPathElement caseElement );

  /**
   * Sets value <code>constant</code> for the region represented by <code>controlValue</code>.
   *
   * @param previousValue The previous value of the region.
   * @param newValue The new value.
   * @param controlValue Control expression if the if-else (for which this instance is used for the simulation).
   * @param context The context of simulation.
   */
  protected void applyConstant( Value previousValue, Constant newValue,
    ISimpleExpression controlValue, ISimulationContext context )
  {
    SimulationState simulationState = context.getSimulationState();

    // An unknown value is refined everywhere it is shared through a ValueChange. Any other value
    // is only overwritten in the control variable's region.
    if( previousValue instanceof UnknownValue ) {
      UnknownValue unknownPreviousValue = (UnknownValue)previousValue;
      Modifications.apply( context, new ValueChange( unknownPreviousValue, newValue ) );
    }
    else if( controlValue instanceof ILValue ) {
      Region region = USimulationState.getRegion( context, (ILValue)controlValue );
      simulationState.setValue( region, newValue, context );
    }
  }

  /**
   * Check if parameter <code>caseConstant</code> is consistent with parameter <code>controlValue</code>.
   *
   * @param caseConstant The constant value of the processed case.
   * @param controlValue The constant value of the control expression.
   * @return <code>true</code> if <code>controlValue</code> is different than
   * <code>caseConstant</code> otherwise <code>false</code>.
   */
  protected boolean isValuesContradiction( Constant caseConstant, Constant controlValue )
  {
    return !controlValue.equalValue( caseConstant );
  }

  /**
   * Returns value represented by passed <code>controlValue</code>.
   *
   * @param controlValue Control expression of the if-else (for which this instance is used for the simulation).
   * @param context The context of simulation.
   * @return The value represented by passed <code>controlValue</code>.
   */
  protected Value getControlValue( ISimpleExpression controlValue, ISimulationContext context )
  {
    if( controlValue instanceof ILValue ) {
      SimulationState simulationState = context.getSimulationState();
      Region region = USimulationState.getRegion( context, (ILValue)controlValue );
      return simulationState.getValue( region );
    }

    // Non-lvalue expressions yield null, which applyConstant then ignores unless it is an
    // UnknownValue.
    return null;
  }

  /**
   * Returns name of branch of the <code>IfElse</code> represented by <code>branchConstant</code>.
   * Hook method.
   *
   * @param branchConstant The value for which the branch was chosen.
   */
  protected abstract String getBranchName( Constant branchConstant );

  protected void checkKnownControlValue( Constant branchConstant, Constant controlValue,
    ISimulationContext context, ISimpleExpression controlExpression, IConditional conditional )
  {
    // An exception signals that the path is infeasible. Callers are expected to abandon the path.
    if( isValuesContradiction( branchConstant, controlValue ) ) {
      String sErrorMessage = "path could not be continued to '" + getBranchName( branchConstant ) + "' branch";
      throw new ValuesContradictionException( "Incorrect conditional branch chosen", sErrorMessage );
    }
  }
}
