package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.LogicalFactDeclarationSimulator;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Turns a binary operator expression on the right-hand side into an assignment simulator.
 * Constant operands are folded; simple identities (x + 0, x * 1, x - x, ...) are applied; an
 * operation already described by a fact of the state gives that fact's value; otherwise a new
 * unknown value bound by a binary expression fact is declared (for relational operators as a
 * logical fact, so later conditions can use it). A compound assignment (+= ...) is processed as
 * its plain operator.
 */
public final class BinaryExpressionProcessor implements IRhsProcessor {

  private BinaryExpressionProcessor() {
    // hide constructor
  }

  public static final IRhsProcessor INSTANCE = new BinaryExpressionProcessor();

  @Override
  public IAssignmentSimulator process( IExpression expression, ISimulationContext context ) {
    BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression)expression;
    // A compound assignment such as "a += b" is computed as "a + b".
    BinaryOperator operator = binaryExpression.getBinaryOperator().stripAssignment();
    ISimpleExpression[] aOperands = expression.getValues();
    Value first = USimulationState.getValue( context, aOperands[0] );
    Value second = USimulationState.getValue( context, aOperands[1] );
    // The type is taken from the first operand only; it is null when that operand is untyped.
    IModelGeneralType type = aOperands[0] instanceof ITyped ? ( (ITyped)aOperands[0] ).getType() : null;
    // When an operand has no value, the result is a fresh unknown value of that type, bound by no
    // fact.
    if( first == null || second == null ) {
      return new ArithmeticOperationResult( USimulationState.createValueWithType( context, type ) ).getSimulator();
    }
    // No fact is excluded here: any fact of the state describing the same operation may give the
    // value.
    Value folded = processExistingFacts( context, first, second, operator, null );
    if( folded != null ) {
      return new ArithmeticOperationResult( folded ).getSimulator();
    }
    BinaryExpressionFact fact = createFact( context, first, second, operator, type );
    // Null when neither operand is unknown, for example two constants whose evaluation failed; the
    // result is then a fresh unknown value.
    if( fact == null ) {
      return new ArithmeticOperationResult( USimulationState.createValueWithType( context, type ) ).getSimulator();
    }
    // Relational results are declared as logical facts, so later conditions on the result can use
    // the fact.
    if( UOperator.isAnyOf( operator, UOperator.BINARY_RELATIONAL ) ) {
      return new ArithmeticOperationResult( new LogicalFactDeclarationSimulator( fact ), fact.getLeftHandSide(), fact )
        .getSimulator();
    }
    return new ArithmeticOperationResult( fact ).getSimulator();
  }

  /**
   * Returns the value of <code>first operator second</code>, declaring a new fact when the value
   * is not known yet.
   */
  public static Value processArithmeticOperation( ISimulationContext context, Value first, Value second,
                                                  BinaryOperator operator, IModelGeneralType type ) {
    return processArithmeticOperation( context, first, second, operator, type, true );
  }

  /**
   * Returns the value of <code>first operator second</code>; with <code>bCreateFact</code> false
   * null is returned when it cannot be found without a new fact.
   */
  public static Value processArithmeticOperation( ISimulationContext context, Value first, Value second,
                                                  BinaryOperator operator, IModelGeneralType type, boolean bCreateFact ) {
    // Null operands give null even when bCreateFact is true.
    if( first == null || second == null ) {
      return null;
    }
    BinaryOperator plain = operator.stripAssignment();
    Value result = processExistingFacts( context, first, second, plain, null );
    // With bCreateFact false the state is never changed.
    if( result != null || !bCreateFact ) {
      return result;
    }
    BinaryExpressionFact fact = createFact( context, first, second, plain, type );
    // Null when neither operand is unknown and nothing folded.
    return fact != null ? fact.getLeftHandSide() : null;
  }

  /**
   * Simplifies the expression of a fact with the present values of its operands; returns null when
   * nothing simplifies.
   */
  public static Value processArithmeticOperation( ISimulationContext context, BinaryExpression expression ) {
    // Only folding and identities are tried, never a lookup among facts, so a fact is not
    // simplified into its own left hand side.
    return fold( context, expression.getFirstOperand(), expression.getSecondOperand(), expression.getOperator() );
  }

  /**
   * Returns the value of <code>first operator second</code> when it can be found without a new
   * fact: by folding constants, by an identity, or from a fact of the state (other than
   * <code>excludedFact</code>) describing the same operation; null otherwise.
   */
  public static Value processExistingFacts( ISimulationContext context, Value first, Value second,
                                            BinaryOperator operator, Formula excludedFact ) {
    if( first == null || second == null || operator == null ) {
      return null;
    }
    Value folded = fold( context, first, second, operator );
    if( folded != null ) {
      return folded;
    }
    SimulationState state = context.getSimulationState();
    // Facts are looked up through the first unknown operand only; two constants have no facts to
    // search.
    UnknownValue probe = first instanceof UnknownValue ? (UnknownValue)first
                                                       : second instanceof UnknownValue ? (UnknownValue)second : null;
    if( probe == null ) {
      return null;
    }
    for( IFact fact : state.getFacts( probe ) ) {
      // excludedFact is compared by identity, so a caller can simplify one fact without matching
      // that fact itself.
      if( fact == excludedFact || !( fact instanceof BinaryExpressionFact ) ) {
        continue;
      }
      BinaryExpression expression = ( (BinaryExpressionFact)fact ).getExpression();
      if( !operator.equals( expression.getOperator() ) ) {
        continue;
      }
      boolean bSame = first.equals( expression.getFirstOperand() ) && second.equals( expression.getSecondOperand() );
      // The swapped order only matches commutative operators: a + b matches b + a, but a - b does
      // not match b - a.
      boolean bSwapped = operator.isCommutative() && first.equals( expression.getSecondOperand() )
                         && second.equals( expression.getFirstOperand() );
      if( bSame || bSwapped ) {
        // The first matching fact wins.
        return ( (BinaryExpressionFact)fact ).getLeftHandSide();
      }
    }
    return null;
  }

  private static Value fold( ISimulationContext context, Value first, Value second, BinaryOperator operator ) {
    if( first instanceof PrimitiveConstant && second instanceof PrimitiveConstant ) {
      try {
        // Failures such as an integer division by zero are not folded; null is returned so the
        // caller falls back to an unknown value.
        return operator.evaluate( (PrimitiveConstant)first, (PrimitiveConstant)second );
      } catch( UnsupportedOperationException | ArithmeticException e ) {
        return null;
      }
    }
    // x + 0 and 0 + x give x; x - 0 gives x but 0 - x is kept; x * 1 and 1 * x give x; only x / 1
    // gives x. Multiplying by zero is not folded.
    if( UOperator.isAnyOf( operator, UOperator.PLUS ) ) {
      if( isZero( second ) ) {
        return first;
      }
      if( isZero( first ) ) {
        return second;
      }
    } else if( UOperator.isAnyOf( operator, UOperator.MINUS ) ) {
      if( isZero( second ) ) {
        return first;
      }
      // Only an unknown value minus itself gives zero; the zero's type comes from the dialect, not
      // from the operands.
      if( first.equals( second ) && first instanceof UnknownValue ) {
        return UConstant.getZero( context.getLanguageDialect() );
      }
    } else if( UOperator.isAnyOf( operator, UOperator.TIMES ) ) {
      if( isOne( second ) ) {
        return first;
      }
      if( isOne( first ) ) {
        return second;
      }
    } else if( UOperator.isAnyOf( operator, UOperator.DIVIDE ) ) {
      if( isOne( second ) ) {
        return first;
      }
    }
    return null;
  }

  private static boolean isZero( Value value ) {
    return value instanceof NumericConstant && UConstant.isZero( (NumericConstant)value );
  }

  private static boolean isOne( Value value ) {
    return value instanceof NumericConstant && UConstant.isOne( (NumericConstant)value );
  }

  private static BinaryExpressionFact createFact( ISimulationContext context, Value first, Value second,
                                                  BinaryOperator operator, IModelGeneralType type ) {
    // At least one operand must be unknown; constant operands that reach this point get no fact.
    if( !( first instanceof UnknownValue ) && !( second instanceof UnknownValue ) ) {
      return null;
    }
    SimulationState state = context.getSimulationState();
    UnknownValue leftHandSide = state.createUnknownValue();
    // The type of the left-hand side is set when the fact is declared for the target region.
    return state.createBinaryExpressionFact( leftHandSide, BinaryExpression.create( operator, first, second ) );
  }

  /**
   * Tells whether the expression is of a nullable value type (a value type wrapped so it can hold
   * null).
   */
  public static boolean isNullableType( ISimpleExpression expression ) {
    if( !( expression instanceof ITyped ) ) {
      return false;
    }
    IModelGeneralType type = ( (ITyped)expression ).getType();
    String sName = type != null ? type.getName() : null;
    // Matches by type name prefix only; an untyped or unnamed expression is not nullable.
    return sName != null && ( sName.startsWith( "System.Nullable" ) || sName.startsWith( "Nullable<" ) ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Returns the value held by a nullable variable (its "value" field), or <code>value</code> when
   * the held value is not known.
   */
  public static Value tryToGetValueOfNullableType( ILValue variable, ISimulationContext context, Value value ) {
    Region region = USimulationState.getRegionIfCan( context, variable );
    // Any region that is not a structure gives back the passed value unchanged.
    if( region instanceof StructureRegion ) {
      StructureRegion structure = (StructureRegion)region;
      IModelGeneralType type = variable.getType();
      if( type != null && type.getSimpleType() != null ) {
        for( IModelField field : type.getSimpleType().getFields() ) {
          // The first field named "value", in any case, decides; when it has no region or no held
          // value, the passed value is returned.
          if( "value".equalsIgnoreCase( field.getName() ) ) { //$NON-NLS-1$
            Region fieldRegion = structure.getFieldRegion( field );
            Value held = fieldRegion != null ? context.getSimulationState().getValue( fieldRegion ) : null;
            return held != null ? held : value;
          }
        }
      }
    }
    return value;
  }
}
