/*
 * Builds the parameter list for array bounds violation messages from the rule state and a context
 * that picks the wording for each kind of violation. dumpErrorMessage renders the array, index and
 * function name, and it takes the length-related text from a length dumper. dumpViolationCause
 * then combines the out-of-bounds index interval with the length interval text through the
 * context. Length text exists only when the allowed index span is known; otherwise an empty dumper
 * returns empty strings for every piece.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array.presentation;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.backward.array.BoundsCheckingRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.presentation.PathValueDumper;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;
import com.ellelia.xtest.flowanalysis.rules.util.IntervalDumper;

import java.math.BigInteger;

public final class UOverflowMessageDumper {
  private UOverflowMessageDumper() {}

  /**
   * The argument order is positional, so message templates depend on it: array, element type,
   * allowed indexes, cause, length, index, function name.
   */
  public static String dumpErrorMessage(BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state, IViolation violation, MessageDumpingContext context) {
    // The index text is computed once and reused both as the cause variable and as the index
    // parameter.
    String sIndex = dumpExpression(state, state.getIndexExpression());
    ArrayLengthDumper lengthDumper = getArrayLengthDumper(state);
    return RuleEnforcer.getErrorMessage(violation, new Object[] {
      dumpExpression(state, state.getArrayExpression()), // array variable name
      state.getArrayElementType().getName(), // array element type name
      lengthDumper.dumpAllowedIndexes(), // allowed indexes range
      dumpViolationCause(state, sIndex, context, lengthDumper), // cause of violation
      lengthDumper.dumpArrayLength(state.getArrayElementSize()), // array length
      sIndex, // array index expression
      state.getFunctionNameMessageParam(violation), // function name
    });
  }

  private static String dumpViolationCause(BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state, String sVariable,
      MessageDumpingContext context, ArrayLengthDumper lengthDumper) {
    boolean bConstantIndex = state.isConstantIndex();
    // With a constant index and a known span, the context alone decides the cause text, for
    // example "= 5" for buffer overflows or empty text for out-of-bounds.
    if (bConstantIndex && state.isAllowedIndexSpanKnown()) {
      return context.dumpConstantIndex(sVariable);
    }
    
    StringBuilder causeIntervalBuilder = new StringBuilder();
    // A constant index writes no index interval, so only the length interval follows. The flag
    // passed below is true only when an index interval was written before it.
    if (!bConstantIndex) {
      dumpCauseIndexInterval(causeIntervalBuilder, state, context.dumpCauseVariable(sVariable), context);
    }
    causeIntervalBuilder.append(lengthDumper.dumpArrayLengthInterval(context.getErrorMessageIntervalDumper(), !bConstantIndex));
    return context.dumpCause(sVariable, causeIntervalBuilder.toString());
  }

  private static void dumpCauseIndexInterval(StringBuilder sb,
      BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state, String sVariable, MessageDumpingContext context) {
    // The intervals that fall outside the allowed indexes are preferred. When both entries
    // returned by the checker are null, the code falls back to the index's whole possible
    // interval.
    IntegerInterval[] aSubtractedIntervals =
      state.getOutOfBoundsChecker().getOutOfBoundsIntervals(state.getAllowedIndexes(), state.getSimulationState());
    if (aSubtractedIntervals[0] == null && aSubtractedIntervals[1] == null) {
      sb.append(dumpIndexInterval(state, sVariable, context.getErrorMessageIntervalDumper()));
    } else {
      sb.append(context.getErrorMessageIntervalDumper().dumpValue(aSubtractedIntervals, sVariable));
    }
  }

  /**
   * Renders the full possible interval of the index through the given dumper; dumpTrackedRegions
   * also uses it.
   */
  public static String dumpIndexInterval(BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state, String sIndexValue, IntervalDumper dumper) {
    IntegerInterval possibleInterval = state.getIndexInterval().getPossibleInterval();
    return dumper.dumpValue(possibleInterval, sIndexValue);
  }

  public static String dumpExpression(SimulationBasedRuleEnforcer.RuleState state, ITyped expression) {
    String sResult = dumpPathValue(state.getPath(), expression);
    // A null result from the path value dumper becomes an empty string, so callers can concatenate
    // it directly.
    return sResult == null ? "" : sResult; //$NON-NLS-1$
  }

  private static String dumpPathValue(FlowPath flowPath, ITyped value) {
    return new PathValueDumper().dumpPathValue(flowPath, value);
  }

  public static ArrayLengthDumper getArrayLengthDumper(final BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state) {
    // The allowed index interval has inclusive bounds, so the element count is high + 1 - low.
    if (state.isAllowedIndexSpanKnown()) {
      return new ArrayLengthDumper() {
        @Override
        public String dumpArrayLengthInterval(IntervalDumper intervalDumper, boolean bAddComma) {
          // A known span still contributes no length interval text to the cause.
          return ""; // empty
        }
        
        @Override
        public String dumpArrayLength(BigInteger multiplier) {
          IntegerInterval allowedIndexes = state.getAllowedIndexes();
          BigInteger low = allowedIndexes.getLow();
          BigInteger high = allowedIndexes.getHigh();
          // The multiplier scales the count, so allowed indexes 0..9 with element size 4 give (9 +
          // 1 - 0) * 4 = 40.
          return upperIndex2Length(high).subtract(low).multiply(multiplier).toString();
        }

        @Override
        public String dumpAllowedIndexes() {
          IntegerInterval allowedIndexes = state.getAllowedIndexes();
          BigInteger low = allowedIndexes.getLow();
          BigInteger high = allowedIndexes.getHigh();
          // A span starting at zero is shown as a count, so 0..9 gives "10"; any other span is
          // shown by its bounds, so 2..9 gives "2...9".
          if (low.intValue() != 0) {
            StringBuilder result = new StringBuilder();
            result.append(low);
            result.append("...");
            result.append(high);
            return result.toString();
          } else {
            return upperIndex2Length(high).toString();
          }
        }

        private BigInteger upperIndex2Length(BigInteger upperIndex) {
          return upperIndex.add(BigInteger.ONE);
        }
      };
    } else {
      return _EMPTY_DUMPER;
    }
  }

  /**
   * Shared by every state whose allowed span is unknown, so every length-related parameter comes
   * out empty.
   */
  private static ArrayLengthDumper _EMPTY_DUMPER = new ArrayLengthDumper() {
    @Override
    public String dumpArrayLengthInterval(IntervalDumper intervalDumper, boolean bAddComma) {
      return ""; // empty
    }

    @Override
    public String dumpArrayLength(BigInteger multiplier) {
      return ""; // empty
    }

    @Override
    public String dumpAllowedIndexes() {
      return ""; // empty
    }
  };

  /**
   * Strategy for the length-related pieces of a message, chosen once per message by
   * getArrayLengthDumper.
   */
  public static interface ArrayLengthDumper {
    String dumpArrayLength(BigInteger multiplier);

    String dumpAllowedIndexes();

    String dumpArrayLengthInterval(IntervalDumper intervalDumper, boolean bAddComma);
  }
}
