/*
 * Resolves facts from a string copy model whose operands are destination, begin index in the
 * destination, source and element count. onFactChanged derives the result once operands are
 * constant. A constant destination with a nonzero begin index concatenates the source after the
 * destination cut at that index. A zero begin index copies the source or a prefix of it.
 * removeValue0 replaces a removed destination with the empty string. replaceLeftHandSide feeds a
 * new result back into an unknown source when copying starts at zero.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFunction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpressionFactValueReplacer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.SimulationModelFunction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.models.SimulationModelDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.math.BigInteger;

public class ReplacementFactValueReplacer extends NAryExpressionFactValueReplacer {

   /**
    * Operand positions in the fact's expression. Every method here reads the operands through
    * these indexes.
    */
   public static final int DESTINATION = 0;
   public static final int DESTINATION_BEGIN_INDEX = 1;
   public static final int SOURCE = 2;
   public static final int COUNT = 3;

   public ReplacementFactValueReplacer(Modifications repl, NAryExpressionFact fact, ISimulationContext ctx) {
      super(repl, fact, ctx);
   }

   @Override
   protected void onFactChanged() {
      NAryExpressionFact fact = getFact();
      Value[] operands = fact.getExpression().getOperands();
      Value source = operands[SOURCE];
      Value beginIndex = operands[DESTINATION_BEGIN_INDEX];
      Value count = operands[COUNT];

      Value dest = operands[DESTINATION];
      // The branches below turn on this flag: a nonzero begin index with a constant destination
      // appends, and a zero begin index overwrites from the start.
      boolean beginIndexIsZero = UConstant.isZero(beginIndex);
      // With a constant destination, only a nonzero begin index with a constant source is
      // resolved. Every other case returns without recording anything.
      if(dest instanceof StringConstant) {
         if(!beginIndexIsZero && source instanceof StringConstant) {
            // A constant begin index inside the destination text cuts the text there.
            StringConstant destConstant = (StringConstant)dest;
            if(beginIndex instanceof IntegerConstant) {
               int begin = ((IntegerConstant)beginIndex).getValue().intValue();
               // The text is cut only when begin lies strictly between 0 and the terminator index.
               // For example, begin 1 with terminator index 3 keeps only the first character. A
               // begin at or past the terminator keeps the whole text.
               if(begin > 0 && begin < UStringsSimulation.getTerminatorIndex(destConstant.getStringValue()).intValue()) {
                  destConstant = destConstant.substring(0, begin);
               }
            }
            Value result = UStringsSimulation.processConcatenation(
               destConstant, (StringConstant)source, count);
            // processConcatenation may return null, and then no replacement is added. The
            // left-hand side is cast to UnknownValue.
            if(result != null) {
               addReplacement((UnknownValue)fact.getLeftHandSide(), result);
            }
         }
         return;
      }

      if(beginIndexIsZero) {
         if(source instanceof IntegerConstant) {
            // integer sources are not handled
            return;
         }

         // source count equals to selected region count
         if(UStringsSimulation.getElementsCount(source, getContext()).equals(count)) {
            addReplacement((UnknownValue)fact.getLeftHandSide(), source);
         }

         if(source instanceof StringConstant && count instanceof IntegerConstant) {
            StringConstant sourceConstant = (StringConstant)source;
            // count serves as the end index of the copied prefix.
            int endIndex = ((IntegerConstant)count).getValue().intValue();
            IFunction function = fact.getExpression().getFunction();
            // The function is cast to SimulationModelFunction. Its descriptor decides whether the
            // result ends with a terminator.
            SimulationModelDescriptor descriptor = ((SimulationModelFunction)function).getDescriptor();
            Value result;
            if(descriptor.shouldAddTrailingNullToResult()) {
               // A zero count leaves no room even for the terminator, and endIndex - 1 would be
               // -1, so nothing is recorded.
               if(endIndex == 0) {
                  return;
               }

               // trailing terminator case
               // source string is: "abcdef" target string dimension is: 4
               // as a result we want: "abc" followed by the terminator
               result = sourceConstant.substring(0, endIndex - 1).append(StringConstant.TERMINATOR);
            }
            else {
               // truncate 'abc' case
               // source string is: "abcdef" and need substring(0, 3) - "abc"
               result = sourceConstant.substring(0, endIndex);
            }
            addReplacement((UnknownValue)fact.getLeftHandSide(), result);
         }
      }
   }

   @Override
   protected boolean removeValue0(UnknownValue value) {
      Value[] operands = getFact().getExpression().getOperands();
      if(value.equals(operands[DESTINATION])) {
         operands[DESTINATION] = UStringsSimulation.getEmptyString(getContext().getLanguageDialect());
         return false;
      }

      return true;
   }

   @Override
   protected void replaceLeftHandSide(Value newValue) {
      // Propagation happens only when the begin index is the integer constant zero and the source
      // is still unknown. Then the new left-hand side value is recorded as the source's
      // replacement; in any other case nothing is propagated.
      Value[] operands = getFact().getExpression().getOperands();
      if(operands[DESTINATION_BEGIN_INDEX] instanceof IntegerConstant) {
         IntegerConstant beginIndex = (IntegerConstant)operands[DESTINATION_BEGIN_INDEX];
         if(BigInteger.ZERO.equals(beginIndex.getValue()) && operands[SOURCE] instanceof UnknownValue) {
            addReplacement((UnknownValue)operands[SOURCE], newValue);
         }
      }
   }

}
