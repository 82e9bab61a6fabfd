/*
 * Propagates concrete values in both directions through a fact that links an integer source
 * operand to a string left-hand side. When the source becomes an integer constant, its string form
 * is set equal to the left-hand side. When the left-hand side is replaced by a string constant,
 * its parsed integer is set equal to the source. ConvertionProcessor also uses the operand indexes
 * here to find the descriptor operands.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateMerging;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpressionFactValueReplacer;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

public class ConvertionFactValueReplacer extends NAryExpressionFactValueReplacer {

   /**
    * SOURCE indexes both the fact operand and the descriptor operand region. DESTINATION is not
    * read in this class; ConvertionProcessor uses it.
    */
   public static final int SOURCE = 0;
   public static final int DESTINATION = 1;

   public ConvertionFactValueReplacer(Modifications repl, NAryExpressionFact fact, ISimulationContext ctx) {
      super(repl, fact, ctx);
   }

   @Override
   protected void onFactChanged() {
      Value operand = getFact().getExpression().getOperands()[SOURCE];
      if (operand instanceof IntegerConstant) {
         Value result = FAExtensions.getStringOperations().convertToString((IntegerConstant) operand);
         USimulationStateMerging.setEquals(result, getFact().getLeftHandSide(), _replacements);
      }
   }

   @Override
   protected void replaceLeftHandSide(Value newValue) {
      Value[] operands = getFact().getExpression().getOperands();
      Value convertion;
      try {
         // The new left-hand side is cast to StringConstant. If convertToInteger throws
         // NumberFormatException, the listener reports a number-format error and the source is set
         // equal to a fresh unknown instead.
         convertion = FAExtensions.getStringOperations().convertToInteger((StringConstant) newValue);
      }
      catch(NumberFormatException e) {
         getContext().getListener().errorNumberFormat();
         convertion = getSimulationState().createUnknownValue();
      }
      USimulationStateMerging.setEquals(convertion, operands[SOURCE], _replacements);
   }

}
