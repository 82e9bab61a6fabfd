/*
 * Records that an unknown value differs from a second value, which may be another unknown or a
 * constant. Its operands never change after construction: a substitution goes to a
 * NotEqualAssertionValueReplacer, which re-asserts the inequality on the simulation state or marks
 * this fact erroneous or for removal. Validation only forwards to a BooleanCastExpressionFact.
 * Updates to the inequalities graph, to other assertions and to reference initialization leave it
 * as is.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.id.IdCalculator;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraph;

import java.util.IdentityHashMap;

/**
 * This fact means that two symbolic values are not equal.
 *
 */
public class NotEqualAssertion implements IFact {

  /**
   * Always an unknown value; the visitor reports it without a type check.
   */
  private final UnknownValue _firstOperand;
  /**
   * May be a constant, so callers must check its type before treating it as unknown.
   */
  private final Value        _secondOperand;

  public NotEqualAssertion( UnknownValue firstOperand, Value secondOperand ) {
    _firstOperand = firstOperand;
    _secondOperand = secondOperand;
  }

  public UnknownValue getFirstOperand() {
    return _firstOperand;
  }

  public Value getSecondOperand() {
    return _secondOperand;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void visitValues( IUnknownValueVisitor visitor ) {
    visitor.visitUnknownValue( _firstOperand );

    // Constant second operands are skipped, so the visitor only sees unknown values.
    if( _secondOperand instanceof UnknownValue ) {
      visitor.visitUnknownValue( (UnknownValue)_secondOperand );
    }
  }

  /**
   * Inequalities graph was updated, do nothing.
   */
  @Override
  public void inequalitiesGraphUpdated( Modifications modifications, InequalitiesGraph inequalitiesGraph,
    ISimulationContext context ) {}

  /**
   * Assertions was updated, do nothing.
   */
  @Override
  public boolean assertionsUpdated( Modifications modifications, NotEqualAssertion assertion,
    AbstractSimulationState state ) {
    return false;
  }

  /**
   * Performs the validation using the specified fact.
   *
   * @param fact fact to use for validation.
   * @param modifications to perform.
   */
  @Override
  public void validate( IFact fact, Modifications modifications ) {
    // The check runs the other way round: the boolean cast fact validates itself against this
    // assertion. Any other fact type is ignored.
    if( fact instanceof BooleanCastExpressionFact ) {
      fact.validate( this, modifications );
    }
  }

  /**
   * Do nothing if someone's reference was initialized.
   */
  @Override
  public boolean referenceInitialized( Modifications replacements, Value reference ) {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean replaceValue( Modifications replacements, UnknownValue oldValue, Value newValue,
    ISimulationContext simulationContext ) {
    // A null new value builds no replacer and changes nothing, yet true is still returned as in
    // the non-null case.
    if( newValue != null ) {
      NotEqualAssertionValueReplacer replacer = new NotEqualAssertionValueReplacer( replacements,
        this, simulationContext );
      replacer.replace( oldValue, newValue );
    }
    return true;
  }

  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // Object.clone makes a shallow copy, so the clone shares both operand objects with the
    // original. The original-to-copy pair is stored in the identity map.
    NotEqualAssertion clone = (NotEqualAssertion)super.clone();
    clones.put( this, clone );
    return clone;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int getId() {
    // The id is looked up through IdCalculator on each call rather than kept in a field.
    return IdCalculator.get().getId( this );
  }

}
