/*
 * Checks and applies value constraints from method models against the symbolic simulation state of
 * one path. applyRegionConstraint narrows an unknown region value by setting a constant or
 * asserting a (not-)equality or inequality. isConstraintBroken reports a break only when the state
 * proves a value violates the constraint. canConstraintBeBroken answers true unless the state
 * proves the constraint holds. The two checks combine constant comparison, not-equality facts, the
 * path's inequalities graph and value ranges derived from the sizes of primitive cast types, and
 * they recurse through AND/OR constraints.
 */
package com.ellelia.xtest.flowanalysis.rules.util;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.PrimitiveCastExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.NotEqualityFactResolver;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.DecimalConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraph;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.ULanguage;
import com.ellelia.xtest.language.api.models.CorrectValueMethodDescriptor;
import com.ellelia.xtest.language.api.models.ILValueConstraint;
import com.ellelia.xtest.language.api.models.ILValueConstraint.ILValueConstraintType;
import com.ellelia.xtest.language.api.models.LValueBooleanConstraint;
import com.ellelia.xtest.language.api.models.LValueComplexConstraint;
import com.ellelia.xtest.language.api.models.LValueNullConstraint;
import com.ellelia.xtest.language.api.models.LValueSimpleConstraint;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.TypeMinMaxSimpleConstraint;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ULValueConstraint {

  /**
   * Holds only static helpers, so instances are never needed.
   */
  private ULValueConstraint() {
  }

  /**
   * Records a constraint as known truth on the path by writing into the rule state's simulation
   * state, so later reads of the region see the narrowed value. TypeMinMaxSimpleConstraint has no
   * branch here, so it is applied only if it also matches one of the handled constraint types.
   */
  public static void applyRegionConstraint( RuleState ruleState, Region region, ILValueConstraint constraint ) {
    Value value = USimulationState.getRegionValue( ruleState.getSimulationContext(), region );
    // Only an unknown value is refined; a region that already holds a constant or reference is
    // left untouched, whatever the constraint says.
    if( value instanceof UnknownValue ) {
      PathSimulationState simulationState = ruleState.getSimulationState();
      ILValueConstraintType constraintType = constraint.getType();
      if( constraint instanceof LValueBooleanConstraint ) {
        // A boolean constraint replaces the unknown with the matching boolean constant of the
        // current dialect.
        simulationState.setValue( region,
                                  UConstant.get(
                                                ((LValueBooleanConstraint)constraint).getBooleanValue(),
                                                ruleState.getLanguageDialect() ),
                                  ruleState.getSimulationContext() );
      }
      else if( constraint instanceof LValueNullConstraint ) {
        if( LValueSimpleConstraint.SimpleConstraintType.EQUAL == constraintType ) {
          simulationState.setValue( region, NullReference.INSTANCE, ruleState.getSimulationContext() );
        }
        else if( LValueSimpleConstraint.SimpleConstraintType.NOT_EQUAL == constraintType ) {
          // The cast holds because the enclosing branch already tested for UnknownValue; the
          // unknown stays unknown but can no longer equal null.
          simulationState.assertNotEquality( ruleState.getSimulationContext(), (UnknownValue)value,
                                             NullReference.INSTANCE );
        }
      }
      else if( constraint instanceof LValueSimpleConstraint ) {
        // The constraint's number becomes a dialect constant so it can be stored in the state or
        // compared in the inequalities graph.
        IntegerConstant constraintConstant = UConstant.get( ((LValueSimpleConstraint)constraint).getValue(),
                                                            ruleState.getLanguageDialect() );
        if( LValueSimpleConstraint.SimpleConstraintType.EQUAL == constraintType ) {
          simulationState.setValue( region, constraintConstant, ruleState.getSimulationContext() );
        }
        else if( LValueSimpleConstraint.SimpleConstraintType.NOT_EQUAL == constraintType ) {
          simulationState.assertNotEquality( ruleState.getSimulationContext(), (UnknownValue)value,
                                             constraintConstant );
        }
        else {
          // Only the ordering types reach here, and their operator comes from the table at the end
          // of the class.
          simulationState.assertInequality( ruleState.getSimulationContext(), value,
                                            constraintConstant, _CONSTRAINT_TO_INEQUALITY.get( constraintType ) );
        }
      }
      else if( constraint instanceof LValueComplexConstraint ) {
        // Each recursive call re-reads the region and acts only if it is still unknown, so once
        // the left side sets a constant, the right side is skipped.
        if( LValueComplexConstraint.ComplexConstraintType.AND == constraintType ) {
          applyRegionConstraint( ruleState, region,
                                 ((LValueComplexConstraint)constraint).getLeftConstraint() );
          applyRegionConstraint( ruleState, region,
                                 ((LValueComplexConstraint)constraint).getRightConstraint() );
        }
        if( LValueComplexConstraint.ComplexConstraintType.OR == constraintType ) {
          // OR constraints are not applied
        }
      }
    }
  }

  /**
   * Reads the region's current value on the path and delegates to the value-based check.
   */
  public static boolean isConstraintBroken( RuleState ruleState, Region region, ILValueConstraint constraint ) {
    PathSimulationState state = ruleState.getSimulationState();
    Value value = USimulationStateReading.getRegionValue( state, region );
    return isConstraintBroken( ruleState, value, constraint );
  }

  /**
   * Decides whether a simple numeric constraint is provably violated. It first works out whether
   * the value equals the constraint number (true, false or unknown), then either uses that answer
   * or asks the inequalities graph to prove the opposite of the constraint.
   */
  private static boolean isLValueSimpleConstraintBroken( LValueSimpleConstraint constraint,
                                                         RuleState ruleState,
                                                         Value value,
                                                         PathSimulationState state,
                                                         ILValueConstraintType constraintType ) {
    IntegerConstant constraintValue = UConstant.get( constraint.getValue(), ruleState.getLanguageDialect() );
    // Null means equality could not be decided; only a definite true or false drives a verdict
    // below.
    Boolean isEqual = null;
    if( value instanceof IntegerConstant ) {
      isEqual = (constraintValue.getValue()).compareTo( ((IntegerConstant)value).getValue() ) == 0;
    }
    else if( value instanceof DecimalConstant ) {
      // BigDecimal.compareTo ignores scale, so a decimal 5.0 counts as equal to a constraint of 5.
      isEqual = new BigDecimal( constraintValue.getValue() ).compareTo( ((DecimalConstant)value).getValue() ) == 0;
    }
    else if( value instanceof UnknownValue ) {
      UnknownValue unknownValue = (UnknownValue)value;
      // A recorded not-equality fact settles inequality before any bound is consulted.
      if( NotEqualityFactResolver.resolve( state, unknownValue, constraintValue ) ) {
        isEqual = false;
      }
      // lowerBound holds the lowest upper bound known for the value, and upperBound the highest
      // lower bound; each helper falls back to a limit derived from cast type sizes.
      Number lowerBound = getLowerBound( unknownValue, ruleState );
      Number upperBound = getUpperBound( unknownValue, ruleState );
      if( isEqual == null ) {
        // If the value's upper limit lies below the constant, the two cannot be equal: a limit of
        // 3 against a constraint of 7 gives isEqual false. The next branch mirrors this with the
        // lower limit.
        if( lowerBound != null && compareTo( lowerBound, constraintValue.getValue() ) == -1 ) {
          isEqual = false;
        }
        else if( upperBound != null && compareTo( upperBound, constraintValue.getValue() ) == 1 ) {
          isEqual = false;
        }
      }
    }
    // EQUAL is broken only when the value is known to differ; an undecided equality never counts
    // as a break.
    if( LValueSimpleConstraint.SimpleConstraintType.EQUAL == constraintType ) {
      return isEqual == null ? false : !isEqual;
    }
    else if( LValueSimpleConstraint.SimpleConstraintType.NOT_EQUAL == constraintType ) {
      return isEqual == null ? false : isEqual;
    }
    else if( isEqual != null && isEqual ) {
      return constraintType != LValueSimpleConstraint.SimpleConstraintType.GREATER_THAN_OR_EQUAL &&
             constraintType != LValueSimpleConstraint.SimpleConstraintType.LESS_THAN_OR_EQUAL;
    }
    // The negated constraint type is looked up; if the graph proves that negated relation holds,
    // the constraint is broken. A type absent from the table yields no operator and no break.
    InequalityOperator operator = _CONSTRAINT_TO_INEQUALITY.get( constraintType.negate() );
    return operator == null
          ? false
          : state.getInequalitiesGraph().checkInequality( operator, value, constraintValue ) == Boolean.TRUE;
  }

  /**
   * Returns true only when the path proves the value violates the constraint; any case it cannot
   * decide returns false.
   */
  public static boolean isConstraintBroken( RuleState ruleState, Value value, ILValueConstraint constraint ) {
    PathSimulationState state = ruleState.getSimulationState();
    ILValueConstraintType constraintType = constraint.getType();
    // Tested before the simple-constraint branch so that the dialect-specific computed constraint
    // is used. When none is computed, the else-if chain is done and the method ends with false.
    if( constraint instanceof TypeMinMaxSimpleConstraint ) {
      ILValueConstraint computedConstraint = ((TypeMinMaxSimpleConstraint)constraint).getComputedConstraint(
                                                                                                            ruleState.getLanguageDialect() );
      if( computedConstraint != null ) {
        return isConstraintBroken( ruleState, value, computedConstraint );
      }
    }
    else if( constraint instanceof LValueBooleanConstraint && value instanceof PrimitiveConstant ) {
      // Only a primitive constant can be judged against a boolean constraint; the verdict is a
      // mismatch of truth values.
      return ((LValueBooleanConstraint)constraint).getBooleanValue() != ((PrimitiveConstant)value).isTrue();
    }
    else if( constraint instanceof LValueNullConstraint ) {
      if( LValueSimpleConstraint.SimpleConstraintType.EQUAL == constraintType ) {
        // A value required to be null is broken when the state has a reference target for it,
        // meaning it points to an object.
        return state.hasReferenceTarget( value );
      }
      else if( LValueSimpleConstraint.SimpleConstraintType.NOT_EQUAL == constraintType ) {
        return value instanceof NullReference;
      }
    }
    else if( constraint instanceof LValueSimpleConstraint ) {
      return isLValueSimpleConstraintBroken( (LValueSimpleConstraint)constraint,
                                             ruleState, value, state, constraintType );
    }
    else if( constraint instanceof LValueComplexConstraint ) {
      ILValueConstraint leftConstraint = ((LValueComplexConstraint)constraint).getLeftConstraint();
      ILValueConstraint rightConstraint = ((LValueComplexConstraint)constraint).getRightConstraint();
      if( LValueComplexConstraint.ComplexConstraintType.AND == constraintType ) {
        // AND is broken if either side is broken.
        return isConstraintBroken( ruleState, value, leftConstraint ) ||
               isConstraintBroken( ruleState, value, rightConstraint );
      }
      else if( LValueComplexConstraint.ComplexConstraintType.OR == constraintType ) {
        // OR is broken only when both alternatives are broken.
        return isConstraintBroken( ruleState, value, leftConstraint ) &&
               isConstraintBroken( ruleState, value, rightConstraint );
      }
    }
    // Anything not proven broken, including unhandled constraint kinds, counts as not broken.
    return false;
  }



  /**
   * Returns the graph's lowest upper bound for the value, clamped by the highest value its cast
   * types allow, or null when neither is known.
   */
  private static Number getLowerBound( UnknownValue unknownValue, RuleState ruleState ) {
    PathSimulationState state = ruleState.getSimulationState();
    ILanguageDialect dialect = ruleState.getLanguageDialect();
    Number lowerBound = state.getInequalitiesGraph().getLowestUpperBoundNumber( unknownValue );
    BigInteger highestBoundFromType = getHighestValueFromType( state, unknownValue, dialect );
    // The type limit replaces a missing bound or one above it: a graph bound of 1000 with a
    // one-byte, 8-bit limit of 255 gives 255.
    if( lowerBound == null || highestBoundFromType != null && compareTo( lowerBound, highestBoundFromType ) == 1 ) {
      lowerBound = highestBoundFromType;
    }
    return lowerBound;
  }

  /**
   * Mirror of getLowerBound: the graph's highest lower bound, raised to the lowest value the cast
   * types allow, or null when neither is known.
   */
  private static Number getUpperBound( UnknownValue unknownValue, RuleState ruleState ) {
    PathSimulationState state = ruleState.getSimulationState();
    ILanguageDialect dialect = ruleState.getLanguageDialect();
    Number upperBound = state.getInequalitiesGraph().getHighestLowerBoundNumber( unknownValue );
    BigInteger lowerBoundFromType = getLowestValueFromType( state, unknownValue, dialect );
    if( upperBound == null || lowerBoundFromType != null &&
        compareTo( upperBound, lowerBoundFromType ) == -1 ) {
      upperBound = lowerBoundFromType;
    }
    return upperBound;
  }

  /**
   * Finds the smallest type size, in dialect bytes, among all primitive casts reachable from the
   * value through cast operands and cast results. Integer.MAX_VALUE means no size was found.
   */
  private static int getMinSize( Set<UnknownValue> visited, PathSimulationState state, UnknownValue value ) {
    int result = Integer.MAX_VALUE;
    // The visited set stops cycles of cast facts from recursing forever; a value seen before
    // contributes nothing.
    if( value == null || !visited.add( value ) ) {
      return result;
    }
    for( IFact fact : state.getFacts( value ) ) {
      if( fact instanceof PrimitiveCastExpressionFact ) {
        PrimitiveCastExpressionFact cast = (PrimitiveCastExpressionFact)fact;
        result = Math.min( result, getMinSize( visited, state, cast.getOperand() ) );
        if( cast.getLeftHandSide() instanceof UnknownValue ) {
          result = Math.min( result,
                             getMinSize( visited,
                                         state,
                                         (UnknownValue)cast.getLeftHandSide() ) );
        }
        // A size of -1 marks a type with no fixed size and is skipped.
        int size0 = cast.getSourceType().getSize();
        if( size0 != -1 ) {
          result = Math.min( result, size0 );
        }
        int size1 = cast.getTargetType().getSize();
        if( size1 != -1 ) {
          result = Math.min( result, size1 );
        }
      }
    }
    return result;
  }

  /**
   * Smallest value of a signed integer of the minimum cast size; null when no cast size is known.
   */
  private static BigInteger getLowestValueFromType( PathSimulationState state,
                                                    UnknownValue value,
                                                    ILanguageDialect dialect ) {
    int minSize = getMinSize( new HashSet<UnknownValue>(),
                              state, value );
    if( minSize == Integer.MAX_VALUE ) {
      return null;
    }
    BigInteger two = BigInteger.ONE.add( BigInteger.ONE );
    // With size 1 and 8 bits per byte: 2^(1*8-1) = 128, negated to -128.
    return two.pow( minSize * dialect.getSizeOfByte() - 1 ).negate();
  }

  /**
   * Largest value that fits in the minimum cast size when read as unsigned, so the range spans the
   * signed minimum up to the unsigned maximum.
   */
  private static BigInteger getHighestValueFromType( PathSimulationState state,
                                                     UnknownValue value,
                                                     ILanguageDialect dialect ) {
    int minSize = getMinSize( new HashSet<UnknownValue>(),
                              state, value );
    if( minSize == Integer.MAX_VALUE ) {
      return null;
    }
    BigInteger two = BigInteger.ONE.add( BigInteger.ONE );
    // With size 1 and 8 bits per byte: 2^8 - 1 = 255.
    return two.pow( minSize * dialect.getSizeOfByte() ).subtract( BigInteger.ONE );
  }

  /**
   * Wraps a bound number as a dialect constant so it can be asserted in the inequalities graph:
   * BigInteger becomes an int-typed constant, BigDecimal a decimal constant, and any other Number
   * null.
   */
  private static Value getIntegerConstant( RuleState ruleState, Number value, ILanguageDialect dialect ) {
    if( value instanceof BigInteger ) {
      return IntegerConstant.get( ULanguage.getInt( dialect ), (BigInteger)value );
    }
    else if( value instanceof BigDecimal ) {
      return DecimalConstant.get( (BigDecimal)value, dialect );
    }
    return null;
  }

  /**
   * Decides whether a simple numeric constraint might be violated on this path, answering true
   * unless the constants, facts, bounds or inequalities graph prove it holds. The bounds are
   * computed inline here and also feed the graph refinement further down.
   */
  private static boolean canLValueConstraintBeBroken( LValueSimpleConstraint constraint,
                                                      RuleState ruleState,
                                                      Value value,
                                                      PathSimulationState state,
                                                      ILValueConstraintType constraintType ) {
    IntegerConstant constraintValue = UConstant.get( constraint.getValue(), ruleState.getLanguageDialect() );
    Boolean isEqual = null;
    // Used only for NOT_EQUAL: it stays true while the value might equal the constraint number and
    // is cleared when the bounds rule that out.
    boolean canBeNotEqual = true;
    Number lowerBound = null;
    Number upperBound = null;
    if( value instanceof IntegerConstant ) {
      isEqual = (constraintValue.getValue()).compareTo( ((IntegerConstant)value).getValue() ) == 0;
    }
    else if( value instanceof DecimalConstant ) {
      isEqual = new BigDecimal( constraintValue.getValue() ).compareTo( ((DecimalConstant)value).getValue() ) == 0;
    }
    else if( value instanceof UnknownValue ) {
      UnknownValue unknownValue = (UnknownValue)value;
      lowerBound = state.getInequalitiesGraph().getLowestUpperBoundNumber( unknownValue );
      upperBound = state.getInequalitiesGraph().getHighestLowerBoundNumber( unknownValue );
      BigInteger lowerBoundFromType = getLowestValueFromType(
                                                              state, unknownValue, ruleState.getLanguageDialect() );
      BigInteger highestBoundFromType = getHighestValueFromType(
                                                                 state, unknownValue, ruleState.getLanguageDialect() );
      // The same clamping as getLowerBound and getUpperBound, repeated here so the final bounds
      // remain available for the graph refinement below.
      if( lowerBound == null || highestBoundFromType != null &&
          compareTo( lowerBound, highestBoundFromType ) == 1 ) {
        lowerBound = highestBoundFromType;
      }
      if( upperBound == null || lowerBoundFromType != null &&
          compareTo( upperBound, lowerBoundFromType ) == -1 ) {
        upperBound = lowerBoundFromType;
      }
      if( NotEqualityFactResolver.resolve( state, unknownValue, constraintValue ) ) {
        isEqual = false;
      }
      if( isEqual == null ) {
        // A value whose upper limit lies below the constant, or whose lower limit lies above it,
        // can never equal it, so NOT_EQUAL cannot be broken.
        if( lowerBound != null && compareTo( lowerBound, constraintValue.getValue() ) == -1 ) {
          canBeNotEqual = false;
        }
        if( canBeNotEqual && upperBound != null && compareTo( upperBound, constraintValue.getValue() ) == 1 ) {
          canBeNotEqual = false;
        }
      }
    }
    // An undecided equality means EQUAL might still fail, so the answer is true.
    if( LValueSimpleConstraint.SimpleConstraintType.EQUAL == constraintType ) {
      return isEqual == null
            ? true
            : !isEqual;
    }
    else if( LValueSimpleConstraint.SimpleConstraintType.NOT_EQUAL == constraintType ) {
      // NOT_EQUAL can be broken only if the value is, or may be, equal to the constraint number.
      return isEqual == null
            ? canBeNotEqual
            : isEqual;
    }
    else if( isEqual != null && isEqual ) {
      return constraintType != LValueSimpleConstraint.SimpleConstraintType.GREATER_THAN_OR_EQUAL &&
             constraintType != LValueSimpleConstraint.SimpleConstraintType.LESS_THAN_OR_EQUAL;
    }
    // compare gives the relation from the value to the constant, or null when the graph cannot
    // order them.
    InequalityOperator inequalityCompare = state.getInequalitiesGraph().compare( value, constraintValue );

    if( inequalityCompare == null ) {
      if( lowerBound != null || upperBound != null ) {
        try {
          // A deep copy receives the bound assertions, so the path's real inequalities graph is
          // never changed by this check.
          InequalitiesGraph graph = (InequalitiesGraph)state.getInequalitiesGraph().deepClone(
                                                                                               new IdentityHashMap<>() );
          if( lowerBound != null ) {
            // Tells the copy that the value lies within its derived limits, which can let compare
            // order it against the constant.
            graph.assertInequality( ruleState.getSimulationContext(),
                                    value,
                                    getIntegerConstant( ruleState, lowerBound, ruleState.getLanguageDialect() ),
                                    InequalityOperator.LESS_THAN_OR_EQUAL );
          }
          if( upperBound != null ) {
            graph.assertInequality( ruleState.getSimulationContext(),
                                    value,
                                    getIntegerConstant( ruleState, upperBound, ruleState.getLanguageDialect() ),
                                    InequalityOperator.GREATER_THAN_OR_EQUAL );
          }
          inequalityCompare = graph.compare( value, constraintValue );
        }
        catch( CloneNotSupportedException e ) {
          // fall back to the unrefined comparison
        }
      }
      // If nothing orders the value against the constant, the constraint can be broken.
      if( inequalityCompare == null ) {
        return true;
      }
    }
    // A value known to differ from the constant turns an inclusive relation into its strict form,
    // so a relation of "at most 10" plus "not 10" becomes "below 10".
    if( isEqual != null && !isEqual ) {
      inequalityCompare = inequalityCompare.getStrict();
    }
    InequalityOperator constraintOperator = _CONSTRAINT_TO_INEQUALITY.get( constraintType );
    // The constraint is safe, and false is returned, only when the known relation matches the
    // constraint operator, by isEquivalent or by equality with its strict form.
    return !inequalityCompare.isEquivalent( constraintOperator )
           && !constraintOperator.getStrict().equals( inequalityCompare );
  }

  /**
   * Returns false only when the path proves the value satisfies the constraint; every undecided
   * case, unhandled kind or TypeMinMaxSimpleConstraint with no computed constraint returns true.
   */
  public static boolean canConstraintBeBroken( RuleState ruleState, Value value, ILValueConstraint constraint ) {
    PathSimulationState state = ruleState.getSimulationState();
    ILValueConstraintType constraintType = constraint.getType();
    ILanguageDialect dialect = ruleState.getLanguageDialect();
    if( constraint instanceof TypeMinMaxSimpleConstraint ) {
      ILValueConstraint computedConstraint = ((TypeMinMaxSimpleConstraint)constraint).getComputedConstraint(
                                                                                                            dialect );
      if( computedConstraint != null ) {
        return canConstraintBeBroken( ruleState, value, computedConstraint );
      }
    }
    else if( constraint instanceof LValueBooleanConstraint && value instanceof PrimitiveConstant ) {
      return ((LValueBooleanConstraint)constraint).getBooleanValue() != ((PrimitiveConstant)value).isTrue();
    }
    else if( constraint instanceof LValueNullConstraint ) {
      // Only a literal null reference proves a null-required value safe.
      if( LValueSimpleConstraint.SimpleConstraintType.EQUAL == constraintType && value instanceof NullReference ) {
        return false;
      }
      else if( LValueSimpleConstraint.SimpleConstraintType.NOT_EQUAL == constraintType &&
               state.isNotNullBecauseOfReferenceTarget( value ) ) {
        // A reference target the state knows of proves the value non-null, so NOT_EQUAL null
        // holds.
        return false;
      }
    }
    else if( constraint instanceof LValueSimpleConstraint ) {
      return canLValueConstraintBeBroken(
                                          (LValueSimpleConstraint)constraint, ruleState, value, state, constraintType );
    }
    else if( constraint instanceof LValueComplexConstraint ) {
      ILValueConstraint leftConstraint = ((LValueComplexConstraint)constraint).getLeftConstraint();
      ILValueConstraint rightConstraint = ((LValueComplexConstraint)constraint).getRightConstraint();
      // AND can fail if either side can fail; OR can fail only if both alternatives can.
      if( LValueComplexConstraint.ComplexConstraintType.AND == constraintType ) {
        return
              canConstraintBeBroken( ruleState, value, leftConstraint ) ||
              canConstraintBeBroken( ruleState, value, rightConstraint );
      }
      else if( LValueComplexConstraint.ComplexConstraintType.OR == constraintType ) {
        return
              canConstraintBeBroken( ruleState, value, leftConstraint ) &&
              canConstraintBeBroken( ruleState, value, rightConstraint );
      }
    }
    return true;
  }

  /**
   * Picks, among the primitive casts recorded for the value, a related unknown that has a bound in
   * the inequalities graph, so bound checks can use the better-constrained value. Falls back to
   * the value itself when none has a bound.
   */
  public static UnknownValue getLastCastValue( RuleState ruleState, UnknownValue value ) {
    InequalitiesGraph inequalitiesGraph = ruleState.getSimulationState().getInequalitiesGraph();
    List<PrimitiveCastExpressionFact> allCastFacts = new ArrayList<>();
    for( IFact fact : ruleState.getSimulationState().getFacts( value ) ) {
      if( fact instanceof PrimitiveCastExpressionFact ) {
        allCastFacts.add( (PrimitiveCastExpressionFact)fact );
      }
    }
    // Walks the facts backwards, so later entries in the order getFacts returns are tried first.
    for( int i = allCastFacts.size() - 1; i >= 0; i-- ) {
      PrimitiveCastExpressionFact castExpression = allCastFacts.get( i );
      // A cast of this value yields its result as the candidate, but only if that result is
      // unknown and bounded.
      if( castExpression.getOperand().equals( value ) ) {
        Value result = castExpression.getLeftHandSide();
        if( result instanceof UnknownValue && haveBound( (UnknownValue)result, inequalitiesGraph ) ) {
          return (UnknownValue)result;
        }
      }
      // Otherwise the cast's operand is returned when bounded, even if it is not the value passed
      // in.
      if( haveBound( castExpression.getOperand(), inequalitiesGraph ) ) {
        return castExpression.getOperand();
      }
    }
    return value;
  }

  /**
   * True when the graph knows any lower or any upper bound for the value.
   */
  private static boolean haveBound( UnknownValue value, InequalitiesGraph inequalitiesGraph ) {
    return inequalitiesGraph.getHighestLowerBound( value ) != null
           || inequalitiesGraph.getLowestUpperBound( value ) != null;
  }

  /**
   * Compares a bound number with a BigInteger, returning -1, 0 or 1 as the callers expect;
   * BigInteger.compareTo also returns only these three values.
   */
  private static int compareTo( Number number1, BigInteger bound1 ) {
    if( number1 instanceof BigInteger ) {
      return ((BigInteger)number1).compareTo( bound1 );
    }
    // Non-BigInteger numbers are compared as doubles: a BigDecimal 2.5 against 2 gives 1. Very
    // large values can lose precision here.
    if( number1.doubleValue() > bound1.doubleValue() ) {
      return 1;
    }
    else if( number1.doubleValue() < bound1.doubleValue() ) {
      return -1;
    }
    return 0;
  }

  /**
   * Looks up the model descriptor for the called method and reports true at the first parameter
   * whose current value provably violates its declared constraint.
   */
  public static boolean isAnyConstraintBroken( IMethodCallMatcher<ModelMethodDescriptor> correctValueMatcher,
                                               RuleState state,
                                               MethodCallPathElement pathElement ) {
    IMethodCall call = pathElement.getMethodCall();
    ModelMethodDescriptor descriptor = correctValueMatcher.getAssociatedObject( call,
                                                                                pathElement.getTargetMethod(),
                                                                                state.getSimulationState() );
    // Only descriptors that declare parameter constraints are checked; any other descriptor, or
    // none, returns false.
    if( descriptor instanceof CorrectValueMethodDescriptor ) {
      ISimpleExpression[] parameters = call.getParameters();
      for( int i = 0; i < parameters.length; i++ ) {
        ILValueConstraint constraint = ((CorrectValueMethodDescriptor)descriptor).getParameterConstraint( i );
        if( constraint != null ) {
          Value value = USimulationStateReading.getValue( state.getSimulationState(), parameters[i] );
          // Parameters with no constraint, or whose value cannot be read from the state, are
          // skipped.
          if( value != null && isConstraintBroken( state, value, constraint ) ) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Same lookup and loop as isAnyConstraintBroken, but true as soon as any parameter's constraint
   * might be violated on this path.
   */
  public static boolean canAnyConstraintBeBroken( IMethodCallMatcher<ModelMethodDescriptor> correctValueMatcher,
                                                  RuleState state,
                                                  MethodCallPathElement element ) {
    IMethodCall call = element.getMethodCall();
    ModelMethodDescriptor descriptor = correctValueMatcher.getAssociatedObject( call,
                                                                                element.getTargetMethod(),
                                                                                state.getSimulationState() );
    if( descriptor instanceof CorrectValueMethodDescriptor ) {
      ISimpleExpression[] parameters = call.getParameters();
      for( int i = 0; i < parameters.length; i++ ) {
        ILValueConstraint constraint = ((CorrectValueMethodDescriptor)descriptor).getParameterConstraint( i );
        if( constraint != null ) {
          Value value = USimulationStateReading.getValue( state.getSimulationState(), parameters[i] );
          // A parameter counts once its constraint cannot be proven to hold; unreadable values are
          // skipped rather than treated as breakable.
          if( value != null && canConstraintBeBroken( state, value, constraint ) ) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Maps the four ordering constraint types to graph operators; EQUAL and NOT_EQUAL are absent, so
   * lookups for them return null.
   */
  static Map<LValueSimpleConstraint.SimpleConstraintType, InequalityOperator> _CONSTRAINT_TO_INEQUALITY = new LinkedHashMap<>();

  static {
    _CONSTRAINT_TO_INEQUALITY.put( LValueSimpleConstraint.SimpleConstraintType.LESS_THAN,
                                   InequalityOperator.LESS_THAN );
    _CONSTRAINT_TO_INEQUALITY.put( LValueSimpleConstraint.SimpleConstraintType.GREATER_THAN,
                                   InequalityOperator.GREATER_THAN );
    _CONSTRAINT_TO_INEQUALITY.put( LValueSimpleConstraint.SimpleConstraintType.LESS_THAN_OR_EQUAL,
                                   InequalityOperator.LESS_THAN_OR_EQUAL );
    _CONSTRAINT_TO_INEQUALITY.put( LValueSimpleConstraint.SimpleConstraintType.GREATER_THAN_OR_EQUAL,
                                   InequalityOperator.GREATER_THAN_OR_EQUAL );
  }
}
