/*
 * Resolves an element-assignment fact once its operands become concrete. When the first operand is
 * a string constant, the index is an integer constant and the element is a numeric constant, it
 * computes the string with that element set and records it as equal to the fact's left-hand side.
 * The operand positions match the order of the ASSIGN_ELEMENT expression built in
 * ArrayElementAssignmentProcessor.process.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateMerging;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpressionFactValueReplacer;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

public class ArrayElementAssignmentFactValueReplacer extends NAryExpressionFactValueReplacer {

   /**
    * Operand positions within the fact's expression. They must stay in step with the order fresh
    * unknown, index, element used by ArrayElementAssignmentProcessor.process.
    */
   static final int OLD_VALUE = 0;
   static final int INDEX = 1;
   static final int ELEMENT = 2;

   public ArrayElementAssignmentFactValueReplacer(Modifications repl, NAryExpressionFact fact, ISimulationContext ctx) {
      super(repl, fact, ctx);
   }

   @Override
   protected void onFactChanged() {
      Value[] operands = getFact().getExpression().getOperands();
      if(operands[INDEX] instanceof IntegerConstant && operands[ELEMENT] instanceof NumericConstant &&
         operands[OLD_VALUE] instanceof StringConstant) {
         StringConstant constant = (StringConstant)operands[OLD_VALUE];
         Value newValue = UStringsSimulation.setElement(constant, (IntegerConstant)operands[INDEX],
            (NumericConstant)operands[ELEMENT]);
         // A null result from setElement records nothing, so the fact is left as it was.
         if(newValue != null) {
            USimulationStateMerging.setEquals(newValue, getFact().getLeftHandSide(), _replacements);
         }
      }
   }

   /**
    * A new value for the left-hand side is not pushed back into any operand.
    */
   @Override
   protected void replaceLeftHandSide(Value newValue) {
      // do nothing
   }

}
