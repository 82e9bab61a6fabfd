/*
 * Tries to decide a comparison between two symbolic values from what the simulation state already
 * knows. containsSimilarFact searches stored facts for an earlier comparison of the same operands
 * and records its unknown result; checkInequalitiesGraph asks the state's inequality graph.
 * outOfTypeRanges and inTypeRanges compare one operand with the minimum and maximum of the
 * integral type of a region, or cast source, holding the other operand. The operands, operator and
 * state are fixed at construction; only containsSimilarFact writes _result, which getResultValue
 * reads back.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.CastExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.TypeRange;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.Objects;

/**
 * Checks comparison results for inequalities and binary expressions from simulation state
 * 
 * Used for boolean facts of types: a < b, a > b, a <= b, a >= b, (a < c, c < b).
 */

public class InequalityFactResolver {
  private final SimulationState _simulationState;
  private final InequalityOperator _operator;
  private final Value _firstOperand;
  private final Value _secondOperand;

  /**
   * Stays null until containsSimilarFact finds a matching fact.
   */
  private UnknownValue _result = null;

  public InequalityFactResolver( SimulationState simulationState, Value firstOperand, Value secondOperand,
      InequalityOperator operator ) {
    _firstOperand = firstOperand;
    _secondOperand = secondOperand;
    _operator = operator;
    _simulationState = simulationState;
  }

  public final UnknownValue getResultValue() {
    return _result;
  }

  /**
   * Checks for similar fact bounded with unknown value. Similar means comparison of same operands.
   * 
   * @return {@code null} if no matching fact is found; <br>
   *           {@code Boolean.TRUE} if a similar fact with a matching operator is found.
   */
  public Boolean containsSimilarFact() {
    // If the first operand is not an UnknownValue the second one is cast, so at least one operand
    // must be an UnknownValue or the cast throws ClassCastException.
    UnknownValue searchedValue;

    // one of the operands is expected to be an UnknownValue
    if( _firstOperand instanceof UnknownValue ) {
      searchedValue = (UnknownValue)_firstOperand;
    } else {
      searchedValue = (UnknownValue)_secondOperand;
    }

    for( IFact fact : _simulationState.getFacts( searchedValue ) ) {
      if( !(fact instanceof BinaryExpressionFact) ) {
        continue;
      }
      BinaryExpressionFact binaryExpressionFact = (BinaryExpressionFact)fact;
      BinaryExpression expression = binaryExpressionFact.getExpression();
      Operator comparisonOp = expression.getOperator();
      if( !UOperator.isInequalityOperator( comparisonOp ) ) {
        continue;
      }

      // A fact matches with operands in the same order or swapped; a fact about other operands is
      // skipped.
      boolean sameOrder;
      if( expression.getFirstOperand().equals( _firstOperand )
          && expression.getSecondOperand().equals( _secondOperand ) ) {
        sameOrder = true;
      } else {
        if( expression.getFirstOperand().equals( _secondOperand )
            && expression.getSecondOperand().equals( _firstOperand ) ) {
          sameOrder = false;
        } else {
          continue;
        }
      }

      // Swapped operands match only when the fact's operator, after negate(), equals _operator;
      // the first matching fact wins and its left-hand side becomes _result, so any match returns
      // TRUE and FALSE is never returned.
      if( sameOrder && comparisonOp == _operator ) {
        _result = (UnknownValue)binaryExpressionFact.getLeftHandSide();
        return sameOrder;
      } else if( !sameOrder && comparisonOp.negate() == _operator ) {
        _result = (UnknownValue)binaryExpressionFact.getLeftHandSide();
        return !sameOrder;
      }
    }
    return null;
  }

  /**
   * Checks the operation using inequalities graph.
   */
  public Boolean checkInequalitiesGraph() {
    return _simulationState.getInequalitiesGraph().checkInequality( _operator, _firstOperand, _secondOperand );
  }

  /**
   * Gives a type only for a non-fake ScalarRegion of a primitive, non-floating-point, non-void
   * type with positive size; any other region yields null, which makes both range checks return
   * null.
   */
  private IModelGeneralType getTypeIfRegionAccepted( Region region ) {
    if( region instanceof ScalarRegion && !FakeRegionsFactory.isFake( region ) ) {
      IModelGeneralType type = ((ScalarRegion)region).getType();
      if( !type.isPrimitive() || UModelGeneralType.isFloatingPointType( type ) || type.isVoid()
          || type.getSize() <= 0 ) {
        return null;
      }
      return type;
    }
    return null;
  }

  /**
   * Checks the first operand against the bounds of a type taken from the second operand's side.
   * For an operator whose strict form is GREATER_THAN and a byte type: if the graph knows first >
   * -128 is false the result is TRUE, if it knows first > 127 is true the result is FALSE,
   * otherwise null.
   */
  private Boolean checkFirstOperandRange( IModelGeneralType type ) {
    if( type == null ) {
      return null;
    }
    TypeRange firstTypeRange = new TypeRange( type );
    if( _operator.getStrict().equals( InequalityOperator.GREATER_THAN )
        && _simulationState.getInequalitiesGraph().checkInequality( _operator, _firstOperand,
            IntegerConstant.get( type, firstTypeRange.getMin() ) ) == Boolean.FALSE ) {
      return true;
    } else if( _operator.getStrict().equals( InequalityOperator.LESS_THAN )
        && _simulationState.getInequalitiesGraph().checkInequality( _operator, _firstOperand,
            IntegerConstant.get( type, firstTypeRange.getMax() ) ) == Boolean.FALSE ) {
      return true;
    } else if( _operator.getStrict().equals( InequalityOperator.GREATER_THAN )
        && _simulationState.getInequalitiesGraph().checkInequality( _operator, _firstOperand,
            IntegerConstant.get( type, firstTypeRange.getMax() ) ) == Boolean.TRUE ) {
      return false;
    } else if( _operator.getStrict().equals( InequalityOperator.LESS_THAN )
        && _simulationState.getInequalitiesGraph().checkInequality( _operator, _firstOperand,
            IntegerConstant.get( type, firstTypeRange.getMin() ) ) == Boolean.TRUE ) {
      return false;
    }
    return null;
  }

  /**
   * Mirror of checkFirstOperandRange: the type's bounds are put in place of the first operand and
   * compared with the second. For GREATER_THAN and a byte type: max > second known false gives
   * TRUE, min > second known true gives FALSE.
   */
  private Boolean checkSecondOperandRange( IModelGeneralType type ) {
    if( type == null ) {
      return null;
    }
    TypeRange typeRange = new TypeRange( type );
    if( _operator.getStrict().equals( InequalityOperator.GREATER_THAN )
        && _simulationState.getInequalitiesGraph().checkInequality( _operator,
            IntegerConstant.get( type, typeRange.getMax() ), _secondOperand ) == Boolean.FALSE ) {
      return true;
    } else if( _operator.getStrict().equals( InequalityOperator.LESS_THAN )
        && _simulationState.getInequalitiesGraph().checkInequality( _operator,
            IntegerConstant.get( type, typeRange.getMin() ), _secondOperand ) == Boolean.FALSE ) {
      return true;
    } else if( _operator.getStrict().equals( InequalityOperator.GREATER_THAN )
        && _simulationState.getInequalitiesGraph().checkInequality( _operator,
            IntegerConstant.get( type, typeRange.getMin() ), _secondOperand ) == Boolean.TRUE ) {
      return false;
    } else if( _operator.getStrict().equals( InequalityOperator.LESS_THAN )
        && _simulationState.getInequalitiesGraph().checkInequality( _operator,
            IntegerConstant.get( type, typeRange.getMax() ), _secondOperand ) == Boolean.TRUE ) {
      return false;
    }
    return null;
  }

  /**
   * Returns true as soon as any source gives a range result equal to outOfRanges: first regions
   * holding the first operand, then regions holding the second, then cast facts. A null result
   * never equals TRUE or FALSE, so unknown checks do not count.
   */
  private boolean checkRanges( Boolean outOfRanges ) {
    for( Region region : _simulationState.getReferringRegions( _firstOperand ) ) {
      IModelGeneralType type = getTypeIfRegionAccepted( region );
      if( Objects.equals( checkSecondOperandRange( type ), outOfRanges ) ) {
        return true;
      }
    }
    for( Region region : _simulationState.getReferringRegions( _secondOperand ) ) {
      IModelGeneralType type = getTypeIfRegionAccepted( region );
      if( Objects.equals( checkFirstOperandRange( type ), outOfRanges ) ) {
        return true;
      }
    }

    // A cast fact whose operand is the first operand supplies the cast's source type as the range
    // checked against the second operand.
    if( _firstOperand instanceof UnknownValue ) {
      if( _simulationState.getFacts( (UnknownValue)_firstOperand ).stream()
          .filter( ( fact ) -> fact instanceof CastExpressionFact )
          .map( ( fact ) -> (CastExpressionFact)fact )
          .anyMatch( ( castFact ) -> _firstOperand.equals( castFact.getOperand() ) &&
              Objects.equals( checkSecondOperandRange( castFact.getSourceType() ), outOfRanges ) ) ) {
        return true;
      }
    }

    // Same for the second operand, whose cast source type bounds the check of the first operand.
    if( _secondOperand instanceof UnknownValue ) {
      if( _simulationState.getFacts( (UnknownValue)_secondOperand ).stream()
          .filter( ( fact ) -> fact instanceof CastExpressionFact )
          .map( ( fact ) -> (CastExpressionFact)fact )
          .anyMatch( ( castFact ) -> _secondOperand.equals( castFact.getOperand() ) &&
              Objects.equals( checkFirstOperandRange( castFact.getSourceType() ), outOfRanges ) ) ) {
        return true;
      }
    }

    return false;
  }

  /**
   * outOfTypeRanges looks for a TRUE range result and inTypeRanges for a FALSE one; both return
   * false when nothing is known, so they are not complements.
   */
  public boolean outOfTypeRanges() {
    return checkRanges( Boolean.TRUE );
  }

  public boolean inTypeRanges() {
    return checkRanges( Boolean.FALSE );
  }
}
