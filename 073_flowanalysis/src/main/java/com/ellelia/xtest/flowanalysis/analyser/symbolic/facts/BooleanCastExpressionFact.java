package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Cast of a boolean operand to another primitive type: the result is one for true and zero for
 * false.
 */
public final class BooleanCastExpressionFact extends CastExpressionFact {

  public BooleanCastExpressionFact( UnknownValue leftHandSide, UnknownValue operand,
                                    IModelGeneralType sourceType, IModelGeneralType targetType ) {
    super( leftHandSide, operand, sourceType, targetType );
  }

  /**
   * A not-equal assertion "result != 0" means the operand is true, "result != 1" means it is false.
   */
  @Override
  public void validate( IFact fact, Modifications modifications ) {
    if( !(fact instanceof NotEqualAssertion) ) {
      return;
    }
    NotEqualAssertion assertion = (NotEqualAssertion)fact;
    // Only "result != constant" with the result first is used; "0 != result" or a non-numeric
    // constant tells nothing here.
    if( !assertion.getFirstOperand().equals( getLeftHandSide() )
        || !(assertion.getSecondOperand() instanceof NumericConstant) ) {
      return;
    }
    NumericConstant constant = (NumericConstant)assertion.getSecondOperand();
    // Any other constant, such as 2, leaves both 0 and 1 possible, so nothing is added.
    if( UConstant.isZero( constant ) ) {
      addOperandValue( modifications, true );
    } else if( UConstant.isOne( constant ) ) {
      addOperandValue( modifications, false );
    }
  }

  private void addOperandValue( Modifications modifications, boolean bValue ) {
    IModelGeneralType sourceType = getSourceType();
    // Without a source type no logical constant can be built, so the assertion adds nothing.
    if( sourceType != null ) {
      com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateMerging.addSetEqualsModifications(
        modifications, _operand, UConstant.getLogicalConstant( sourceType, bValue ) );
    }
  }

  @Override
  protected FactValueReplacer<BooleanCastExpressionFact> getReplacer( Modifications replacements,
                                                                      ISimulationContext context ) {
    return new Replacer( replacements, context );
  }

  @Override
  protected void visitRightHandSideValues( IUnknownValueVisitor visitor ) {
    visitor.visitUnknownValue( _operand );
  }

  /**
   * Not static: it reads and writes the enclosing fact's _operand and left hand side directly.
   */
  private final class Replacer extends FactValueReplacer<BooleanCastExpressionFact> {

    Replacer( Modifications replacements, ISimulationContext context ) {
      super( replacements, context );
    }

    @Override
    protected void replace0( UnknownValue oldValue, Value newValue ) {
      if( oldValue.equals( _operand ) ) {
        // The result is only set while the left hand side is still unknown; a left hand side that
        // is already a constant is left as it is.
        if( newValue instanceof PrimitiveConstant && getLeftHandSide() instanceof UnknownValue ) {
          // a known boolean gives the numeric result
          boolean bTrue = ((PrimitiveConstant)newValue).isTrue();
          addReplacement( (UnknownValue)getLeftHandSide(),
                          bTrue ? UConstant.getOne( getTypeOperand() ) : UConstant.getZero( getTypeOperand() ) );
        } else if( newValue instanceof UnknownValue ) {
          // Another unknown value only renames the operand; a new value that is neither a
          // primitive constant nor unknown is ignored.
          _operand = (UnknownValue)newValue;
        }
      } else if( oldValue.equals( getLeftHandSide() ) ) {
        // Every nonzero result maps to true, so a result of 5 gives a true operand, not only 1.
        if( newValue instanceof NumericConstant ) {
          // a known result gives the boolean operand
          addReplacement( _operand, UConstant.getLogicalConstant( getSourceType(),
                                                                  !UConstant.isZero( (NumericConstant)newValue ) ) );
        } else if( !(newValue instanceof Constant) ) {
          // A constant that is not numeric is dropped, and the left hand side is kept.
          setLeftHandSide( newValue );
        }
      }
    }

    @Override
    protected BooleanCastExpressionFact getFact() {
      return BooleanCastExpressionFact.this;
    }
  }
}
