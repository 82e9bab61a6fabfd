package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.checker.rule.BadShiftRule;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;
import com.ellelia.xtest.flowanalysis.rules.util.UIntegerInterval;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

/**
 * Reports bad shift operations on all paths from the method leader: a negative shift amount, a
 * shift amount not less than the number of bits of the shifted type, a left shift of a negative
 * value and a left shift overflowing the shifted type. The values are those of the simulation:
 * constants, or unknown values the inequalities of the path make surely wrong. The descriptor is
 * the {@link BadShiftRule} telling which of the cases are reported.
 * <p>
 * Message patterns (in this order): too small shift, too big shift, the same two for unknown
 * values, negative shifted value, the same for an unknown value, overflow. Arguments: the shift
 * expression, the value, the number of bits.
 */
public abstract class BadShiftRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Indexes into the error message patterns. For an unknown value, the two shift cases add
   * _UNKNOWN_VALUE (giving 2 and 3) and the negative shifted case adds 1 (giving 5). The
   * descriptor's patterns must therefore stay in the order listed in the class comment.
   */
  private static final int _TOO_SMALL_SHIFT = 0;
  private static final int _TOO_BIG_SHIFT = 1;
  private static final int _UNKNOWN_VALUE = 2;
  private static final int _SHIFTED_NEGATIVE = 4;
  private static final int _OVERFLOW = 6;

  /**
   * Shift elements and patterns already reported for the current suspicious point.
   */
  private final Set<Pair<IControlFlowElement, Integer>> _reported = new HashSet<Pair<IControlFlowElement, Integer>>();

  protected BadShiftRuleEnforcer( ParameterizableMap parameters ) {
    super( parameters, null );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new BadShiftViolationDetector( state );
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished( IControlFlowElement suspiciousPoint ) {
    super.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
    // Clearing per suspicious point lets the same shift be reported again for the next point.
    // Within one point, each element and pattern pair is reported once across all paths.
    _reported.clear();
  }

  private BadShiftRule getRule() {
    return (BadShiftRule)getDescriptor();
  }

  private static boolean isShift( Operator operator ) {
    return BinaryOperator.LEFT_SHIFT.equals( operator ) || BinaryOperator.LEFT_SHIFT_ASSIGN.equals( operator )
           || BinaryOperator.RIGHT_SHIFT_SIGNED.equals( operator ) || BinaryOperator.RIGHT_SHIFT_SIGNED_ASSIGN.equals( operator )
           || BinaryOperator.RIGHT_SHIFT_UNSIGNED.equals( operator ) || BinaryOperator.RIGHT_SHIFT_UNSIGNED_ASSIGN.equals( operator );
  }

  private static boolean isLeftShift( Operator operator ) {
    return BinaryOperator.LEFT_SHIFT.equals( operator ) || BinaryOperator.LEFT_SHIFT_ASSIGN.equals( operator );
  }

  /**
   * Checks the shift operations of the simulated elements.
   */
  private final class BadShiftViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    BadShiftViolationDetector( RuleState state ) {
      super( state );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      if( element instanceof IDefinition ) {
        IExpression expression = ((IDefinition)element).getDefiningExpression();
        // Only shifts that are the defining expression of a definition are checked.
        if( expression instanceof BinaryOperatorExpression && isShift( ((BinaryOperatorExpression)expression).getOperator() ) ) {
          checkShift( element, (BinaryOperatorExpression)expression );
        }
      }
      return super.preSimulation( element );
    }

    private void checkShift( IPathElement element, BinaryOperatorExpression shift ) {
      ISimpleExpression[] aOperands = shift.getValues();
      // The bit count comes from the type of the shifted operand, so anything else is skipped.
      if( aOperands.length != 2 || !( aOperands[0] instanceof ITyped ) ) {
        return;
      }
      IModelGeneralType shiftedType = ((ITyped)aOperands[0]).getType();
      // Bytes times bits per byte, for example 4 * 8 = 32. A missing type gives 0, which turns off
      // the too-big and overflow checks.
      int iBits = shiftedType == null ? 0 : shiftedType.getSize() * getSimulationContext().getLanguageDialect().getSizeOfByte();
      BadShiftRule rule = getRule();
      Value shiftValue = USimulationState.getValue( getSimulationContext(), aOperands[1] );
      IntegerInterval shiftInterval = getInterval( shiftValue );
      boolean bKnownShift = shiftValue instanceof IntegerConstant;
      // Reported only when every possible amount is negative: [-5, -1] is reported, [-5, 3] is
      // not. An unbounded high side never is.
      if( shiftInterval != null && rule.shouldViolateOnNegativeShift() && !shiftInterval.isHighInfinite()
          && shiftInterval.getHigh().signum() < 0 ) {
        // One report per shift; the later checks are skipped.
        report( element, shift, aOperands[1], shiftValue, _TOO_SMALL_SHIFT + ( bKnownShift ? 0 : _UNKNOWN_VALUE ), iBits );
        return;
      }
      // Too big when even the lowest possible amount reaches the bit count, for example a low
      // bound of 32 with 32 bits.
      if( shiftInterval != null && iBits > 0 && rule.shouldViolateOnTooBigShift() && !shiftInterval.isLowInfinite()
          && shiftInterval.getLow().compareTo( BigInteger.valueOf( iBits ) ) >= 0 ) {
        report( element, shift, aOperands[1], shiftValue, _TOO_BIG_SHIFT + ( bKnownShift ? 0 : _UNKNOWN_VALUE ), iBits );
        return;
      }
      // Right shifts stop here. A negative shifted value and overflow only matter for left shifts.
      if( !isLeftShift( shift.getOperator() ) ) {
        return;
      }
      Value shiftedValue = USimulationState.getValue( getSimulationContext(), aOperands[0] );
      IntegerInterval shiftedInterval = getInterval( shiftedValue );
      if( shiftedInterval != null && rule.shouldViolateOnNegativeShifted() && !shiftedInterval.isHighInfinite()
          && shiftedInterval.getHigh().signum() < 0 ) {
        // The offset is 1 here, not _UNKNOWN_VALUE: 4 for a constant, 5 for an unknown value.
        report( element, shift, aOperands[0], shiftedValue,
                _SHIFTED_NEGATIVE + ( shiftedValue instanceof IntegerConstant ? 0 : 1 ), iBits );
        return;
      }
      // Overflow is only computed when both operands are constants.
      if( bKnownShift && shiftedValue instanceof IntegerConstant && iBits > 0 ) {
        boolean bUnsigned = UModelGeneralType.isUnsigned( shiftedType );
        if( bUnsigned ? !rule.shouldViolateOnUnsignedOverflow() : !rule.shouldViolateOnOverflow() ) {
          return;
        }
        int iShift = ((IntegerConstant)shiftValue).getValue().intValue();
        // BigInteger keeps the full result, for example 1 << 31 gives 2^31, past the end of a
        // signed 32-bit range at 2^31 - 1.
        BigInteger result = ((IntegerConstant)shiftedValue).getValue().shiftLeft( iShift );
        IntegerInterval range = UIntegerInterval.getAllowableValuesBySizeAndSign( shiftedType,
                                                                                  getSimulationContext().getLanguageDialect().getSizeOfByte() );
        // No report when the allowable range is unbounded.
        if( UIntegerInterval.isFinite( range ) && !range.contains( result ) ) {
          report( element, shift, aOperands[0], shiftedValue, _OVERFLOW, iBits );
        }
      }
    }

    /**
     * @return the values the value may have, <code>null</code> when nothing is known
     */
    private IntegerInterval getInterval( Value value ) {
      // A constant gives a one-point interval.
      if( value instanceof IntegerConstant ) {
        return UIntegerInterval.createIntervalForConstant( ((IntegerConstant)value).getValue() );
      }
      if( value instanceof UnknownValue ) {
        SimulationState state = getSimulationContext().getSimulationState();
        BigInteger low = state.getInequalitiesGraph().getHighestLowerBound( (UnknownValue)value );
        BigInteger high = state.getInequalitiesGraph().getLowestUpperBound( (UnknownValue)value );
        // Either bound may be null, meaning that side is unbounded. With no bound at all nothing
        // is known.
        return low == null && high == null ? null : IntegerInterval.create( low, high );
      }
      return null;
    }

    private void report( IPathElement element, BinaryOperatorExpression shift, ISimpleExpression operand, Value value,
                         int iPattern, int iBits ) {
      // Keyed by the CFG element and pattern, so different cases on one element are still reported
      // separately.
      if( !_reported.add( new Pair<IControlFlowElement, Integer>( element.getCfgElement(), iPattern ) ) ) {
        return;
      }
      // A constant is shown as its number, anything else as the operand's expression.
      String sValue = value instanceof IntegerConstant ? ((IntegerConstant)value).getValue().toString()
        : UExpressionDumper.getPresentationForExpression( getPath(), operand );
      String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[iPattern],
                                        UExpressionDumper.getPresentationForExpression( getPath(), shift ), sValue,
                                        String.valueOf( iBits ) );
      // The violation is placed on the operand whose value is bad.
      violateAndContinueFlow( sMessage, operand, 0, null );
    }
  }
}
