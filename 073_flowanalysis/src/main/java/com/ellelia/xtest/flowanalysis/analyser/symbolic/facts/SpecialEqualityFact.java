/*
 * A logical formula whose left-hand side also serves as one operand, paired with another unknown
 * operand under EQUAL or NOT_EQUAL as chosen by _equals. The Replacer resolves substitutions
 * against the logical constant for _equals and its opposite. Depending on the value, it fixes the
 * other operand, fixes the left-hand side, drops the fact, or swaps in a new unknown.
 * assertionsUpdated draws the same conclusion from a NotEqualAssertion on the other operand.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ValueChange;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;

public final class SpecialEqualityFact extends Formula {

  /**
   * Picks the operator and decides which logical constant is the neutral case in the replacement
   * rules.
   */
  private final boolean _equals;

  /**
   * Not final because the Replacer swaps in a new unknown operand.
   */
  private UnknownValue _anotherOperand;

  public SpecialEqualityFact( UnknownValue lhsAndOperand, boolean equals,
    UnknownValue anotherOperand ) {
    super( lhsAndOperand );
    _equals = equals;
    _anotherOperand = anotherOperand;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Operator getOperator() {
    return _equals ? BinaryOperator.EQUAL : BinaryOperator.NOT_EQUAL;
  }

  public UnknownValue getAnotherOperand() {
    return _anotherOperand;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected FactValueReplacer<SpecialEqualityFact> getReplacer( Modifications replacements,
    ISimulationContext simulationContext ) {
    return new Replacer( replacements, simulationContext );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean rightHandEquals( AbstractDependency other ) {
    // Relies on equals as a whole, unlike UnaryExpressionFact, which compares operator and
    // operand.
    return equals( other );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void visitRightHandSideValues( IUnknownValueVisitor visitor ) {
    // The left-hand side is visited as a right-hand value too, because it doubles as an operand,
    // but only while it is still unknown.
    Value lhs = getLeftHandSide();
    if( lhs instanceof UnknownValue ) {
      visitor.visitUnknownValue( (UnknownValue)lhs );
    }
    visitor.visitUnknownValue( _anotherOperand );
  }

  /**
   * Performs necessary checks and sets the value of lhs if needed.
   */
  @Override
  public boolean assertionsUpdated( Modifications modifications, NotEqualAssertion e,
    AbstractSimulationState state ) {
    // Only an assertion about the other operand, placed as its first operand, tells anything here.
    if( !_anotherOperand.equals( e.getFirstOperand() ) ) {
      return false;
    }

    PrimitiveConstant remainingCase = UConstant.getLogicalConstant( getLhsType(), _equals );
    // For example, with _equals true, the assertion "another != true" sets the left-hand side to
    // false, typed by getLhsType. The change is queued in modifications, and true reports that it
    // happened.
    if( e.getSecondOperand().equalValue( remainingCase ) ) {
      modifications.add( new ValueChange( (UnknownValue)getLeftHandSide(), UConstant
        .getLogicalConstant( getLhsType(), !_equals ) ) );
      return true;
    }

    return false;
  }

  private final class Replacer extends FactValueReplacer<SpecialEqualityFact> {

    protected Replacer( Modifications replacements, ISimulationContext context ) {
      super( replacements, context );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SpecialEqualityFact getFact() {
      return SpecialEqualityFact.this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void replace0( UnknownValue oldValue, Value newValue ) {
      // Any oldValue that is not the left-hand side is taken to be the other operand, without
      // checking.
      if( oldValue.equals( getLeftHandSide() ) ) {
        replaceLhsValue( newValue );
      }
      else {
        replaceOperand( newValue );
      }
    }

    private void replaceOperand( Value newValue ) {
      // If the other operand becomes the left-hand side itself, both operands coincide.
      if( newValue.equals( getLeftHandSide() ) ) {
        operandsEqualsToLhs();
      }
      else {
        if( newValue instanceof Constant ) {
          IModelGeneralType lhsType = getLhsType();
          PrimitiveConstant uselessValue = UConstant.getLogicalConstant( lhsType, _equals );
          // For example, with _equals false, an operand of false drops the fact, and an operand of
          // true sets the left-hand side to true.
          if( uselessValue.equals( newValue ) ) {
            setShouldBeRemoved();
          }
          else {
            addReplacement( (UnknownValue)getLeftHandSide(), UConstant.getLogicalConstant( lhsType,
              !_equals ) );
          }
        }
        else {
          // A non-constant is assumed to be unknown and becomes the new other operand.
          _anotherOperand = (UnknownValue)newValue;
        }
      }
    }

    private void replaceLhsValue( Value newValue ) {
      if( newValue.equals( _anotherOperand ) ) {
        operandsEqualsToLhs();
      }
      else {
        if( newValue instanceof Constant ) {
          // For example, with _equals true, a left-hand side of true passes true on to the other
          // operand, and a left-hand side of false only drops the fact. A constant here must be a
          // PrimitiveConstant.
          if( ((PrimitiveConstant)newValue).isTrue() == _equals ) {
            addReplacement( _anotherOperand, newValue );
          }
          else {
            setShouldBeRemoved();
          }
        }
        else {
          // A new unknown left-hand side is stored, and the fact stays.
          setLeftHandSide( newValue );
        }
      }
    }

    private void operandsEqualsToLhs() {
      // When both operands are the same value, the other operand is fixed to the logical constant
      // for _equals.
      addReplacement( _anotherOperand, UConstant.getLogicalConstant( getLhsType(), _equals ) );
    }
  }

}
