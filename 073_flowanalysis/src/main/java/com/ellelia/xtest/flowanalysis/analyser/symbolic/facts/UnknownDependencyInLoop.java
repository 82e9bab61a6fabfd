/*
 * Records that a left-hand unknown depends on one operand unknown whose value may differ between
 * loop iterations. Replacement rewrites whichever side matches only when the new value is itself
 * unknown. A non-unknown replacement returns true at once, without changing the dependency or
 * calling the base class.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

/**
 * Depending on unknown values which may change from one iteration of loop to another.
 */
public final class UnknownDependencyInLoop extends AbstractDependency {

  // Operand of this dependency.
  private UnknownValue _operand = null;

  /**
   * The left-hand side is kept by the base class and only the operand here.
   */
  public UnknownDependencyInLoop( UnknownValue lhs, UnknownValue operand ) {
    super( lhs );
    _operand = operand;
  }

  /**
   * Gets operand of this dependency.
   *
   * @return operand.
   */
  public final UnknownValue getOperand() {
    return _operand;
  }

  @Override
  protected void visitRightHandSideValues( IUnknownValueVisitor visitor ) {
    visitor.visitUnknownValue( _operand );
  }

  @Override
  public boolean rightHandEquals( AbstractDependency other ) {
    // Only the operand is compared, and left-hand sides are ignored.
    if( !(other instanceof UnknownDependencyInLoop) ) {
      return false;
    }
    UnknownDependencyInLoop otherDep = (UnknownDependencyInLoop)other;
    return _operand.equals( otherDep._operand );
  }

  @Override
  public boolean replaceValue( Modifications replacements,
                               final UnknownValue oldValue,
                               Value newValue,
                               ISimulationContext context ) {
    // If the old value is both the left-hand side and the operand, only the left-hand side is
    // replaced, because of the else-if.
    if( super.getLeftHandSide().equals( oldValue ) ) {
      if( !(newValue instanceof UnknownValue) ) {
        return true;
      }
      setLeftHandSide( (UnknownValue)newValue );
    }
    else if( _operand.equals( oldValue ) ) {
      if( !(newValue instanceof UnknownValue) ) {
        return true;
      }
      _operand = (UnknownValue)newValue;
    }
    // Reached also when neither side matched, so the base class still sees every replacement.
    return super.replaceValue( replacements, oldValue, newValue, context );
  }
}
