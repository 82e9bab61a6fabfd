/*
 * Models "lhs = operand instanceof type" as a fact over a reference operand and a fixed type. An
 * inner replacer handles substitutions in two directions. A known boolean left-hand side becomes a
 * type refinement of the operand's type; for true, a value of that type that can be found also
 * gets its reference initialized. A new operand can settle the result: a constant null gives
 * false, and a known assignability gives that answer. Otherwise the fact switches to the new
 * operand. A settled fact is dropped or has its left-hand side replaced through the shared
 * Modifications.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.DoesnotImplementTypeRefinement;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ImplementsTypeRefinement;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Formula for implements (from Java keyword instanceof) operator.
 */
public final class InstanceofExpressionFact extends TypeExpressionFact {

  /**
   * Not final, because the replacer switches the fact to a new operand.
   */
  private UnknownValue _operand = null;

  public InstanceofExpressionFact( UnknownValue leftHandSide,
                                   UnknownValue operand,
                                   IModelGeneralType referenceType )
  {
    super( leftHandSide, referenceType );
    _operand = operand;
  }

  public UnknownValue getOperand() {
    return _operand;
  }

  @Override
  public Operator getOperator() {
    return Operator.INSTANCEOF;
  }

  @Override
  public boolean rightHandEquals( AbstractDependency other ) {
    if( !(other instanceof InstanceofExpressionFact) ) {
      return false;
    }
    InstanceofExpressionFact otherIef = (InstanceofExpressionFact)other;
    // Only the right-hand side is compared: the same operand and the same type operand.
    return _operand.equals( otherIef._operand ) && getTypeOperand().equals( otherIef.getTypeOperand() );
  }

  @Override
  protected void visitRightHandSideValues( IUnknownValueVisitor visitor ) {
    // Only the operand is visited; the type operand is a type, not a value.
    visitor.visitUnknownValue( _operand );
  }

  @Override
  protected FactValueReplacer<InstanceofExpressionFact> getReplacer( Modifications replacements,
                                                                     ISimulationContext context )
  {
    return new Replacer( replacements, context );
  }

  private class Replacer extends FactValueReplacer<InstanceofExpressionFact> {

    protected Replacer( Modifications replacements, ISimulationContext context ) {
      super( replacements, context );
    }

    @Override
    protected void replace0( UnknownValue oldValue, Value newValue ) {
      // A substitution aimed at the left-hand side is handled apart from the operand.
      if( oldValue.equals( getLeftHandSide() ) ) {
        replaceLeftHandSide( newValue );
        return;
      }
      // The operand is matched through the identity of its tracked type object, not through value
      // equality. The substitution applies when the old value and the operand share the same
      // RefineableGeneralType.
      RefineableGeneralType oldValueType = getSimulationState().getValueType( oldValue );
      RefineableGeneralType operandType = getSimulationState().getValueType( _operand );
      if( operandType == oldValueType ) {
        replaceCheckedValue( newValue );
      }
    }

    /**
     * Settles the fact or retargets it once the checked reference is replaced.
     */
    private void replaceCheckedValue( Value newValue ) {
      // instanceof is false for null, so a constant null decides the fact as false. An unknown value
      // that may be null may also be an instance, so the fact is kept with the new operand.
      if( newValue.mayRepresentNull() ) {
        if( newValue instanceof UnknownValue ) {
          _operand = (UnknownValue)newValue;
          return;
        }
        addReplacement( (UnknownValue)getLeftHandSide(),
                        UConstant.getLogicalConstant( getLhsType(), false ) );
        return;
      }
      // With no known target type, nothing can be decided and the fact stays as it is.
      RefineableGeneralType newValueType = getSimulationState().getReferenceTargetType( newValue );
      if( newValueType == null ) {
        return;
      }
      // A null result means assignability is undecided; otherwise its answer becomes the fact's
      // constant result.
      RefineableType.CheckResult isCastAllowed = newValueType.isAssignableTo( getTypeOperand() );
      if( isCastAllowed != null ) {
        addReplacement( (UnknownValue)getLeftHandSide(),
                        UConstant.getLogicalConstant( getLhsType(),
                                                      isCastAllowed.isAssignableTo() ) );
        return;
      }
      // Still undecided, so the fact now checks the new value; the cast requires it to be an
      // unknown value here.
      _operand = (UnknownValue)newValue;
    }

    private void replaceLeftHandSide( Value newValue ) {
      // An unknown new left-hand side is only a renaming, and the fact keeps its meaning.
      if( newValue instanceof UnknownValue ) {
        setLeftHandSide( newValue );
        return;
      }
      IModelGeneralType typeOperand = getTypeOperand();
      RefineableGeneralType operandType = getSimulationState().getReferenceTargetType( _operand );
      if( operandType == null ) {
        return;
      }
      // A non-unknown left-hand side is taken to be a logical primitive constant. True means the
      // operand passed instanceof, and so is not null: a value of its type, if found, gets its
      // reference initialized with a fresh region before the implements refinement is recorded.
      if( ((PrimitiveConstant)newValue).isTrue() ) {
        Value value = getSimulationState().getValueOfType( operandType );
        if( value != null ) {
          Region referenceTarget = operandType.createRegion( getSimulationState() );
          getSimulationState().initializeReference( value, referenceTarget, _replacements );
        }
        _replacements.add( new ImplementsTypeRefinement( operandType, typeOperand ) );
      }
      else {
        // False records that the operand's type does not implement the type operand.
        _replacements.add( new DoesnotImplementTypeRefinement( operandType, typeOperand ) );
      }
      // The boolean result is now kept as a refinement, so the fact is removed.
      setShouldBeRemoved();
    }

    @Override
    protected InstanceofExpressionFact getFact() {
      return InstanceofExpressionFact.this;
    }
  }
}
