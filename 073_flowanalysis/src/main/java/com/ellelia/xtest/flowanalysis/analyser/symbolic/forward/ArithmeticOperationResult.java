package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FactDeclarationSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

/**
 * Collects the results of an arithmetic operation.
 */
final class ArithmeticOperationResult {

  private final IAssignmentSimulator _simulator;

  private final Value _rhsValue;

  private final Formula _fact;

  public ArithmeticOperationResult( IAssignmentSimulator simulator, Value rhsValue, Formula fact ) {
    _simulator = simulator;
    _rhsValue = rhsValue;
    _fact = fact;
  }

  /**
   * The value and fact are left null, so callers must handle a null right-hand side.
   */
  public ArithmeticOperationResult( IAssignmentSimulator simulator ) {
    this( simulator, null, null );
  }

  public ArithmeticOperationResult( Formula fact ) {
    // For a formula, the result value is the formula's left-hand side, not a new value.
    this( new FactDeclarationSimulator( fact ), fact.getLeftHandSide(), fact );
  }

  public ArithmeticOperationResult( Value rhsValue ) {
    // A plain value has no formula, so getFact returns null for this result.
    this( new NewValueAssignmentSimulator( rhsValue ), rhsValue, null );
  }

  /**
   * Returns a simulator that takes the declaration of symbolic facts.
   *
   * @return Simulator to take.
   */
  public IAssignmentSimulator getSimulator() {
    return _simulator;
  }

  /**
   * Returns result of RHS simulation.
   *
   * @return Value of RHS expression, or symbolic fact.
   */
  public Value getRhsValue() {
    return _rhsValue;
  }

  /**
   * Returns a simulated representation of the arithmetic operation.
   *
   * @return Fact representing arithmetic operation.
   */
  public Formula getFact() {
    return _fact;
  }

  /**
   * Returns the right hand side value cached in the provided result.
   *
   * @param leftResult Result to get the cached right hand side value from. Can be
   * <code>null</code>.
   * @return <code>null</code> if the argument is <code>null</code>, result's right-hand-side-value otherwise.
   */
  public static Value getRhsValue( ArithmeticOperationResult leftResult ) {
    return leftResult != null
                              ? leftResult.getRhsValue()
                              : null;
  }
}
