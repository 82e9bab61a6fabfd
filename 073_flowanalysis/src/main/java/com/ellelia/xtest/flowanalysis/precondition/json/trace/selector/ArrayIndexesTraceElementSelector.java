/*
 * Groups array-index trace elements by the array variable being accessed, so all accesses to one
 * array share a container.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.trace.selector;

import com.ellelia.xtest.flowanalysis.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.ArrayIndexesTraceElement;

public class ArrayIndexesTraceElementSelector extends BaseTraceElementSelector<ArrayIndexesTraceElement> {

   @Override
   protected boolean match(ArrayIndexesTraceElement a1, ArrayIndexesTraceElement a2) {
      ArrayElementAccessArgumentNew arrayA1 = a1.getArgument();
      ArrayElementAccessArgumentNew arrayA2 = a2.getArgument();
      
      // Only the parent of each element-access argument is compared, so accesses at different
      // indexes of the same array still match.
      VariableDescriptionArgument vArr1 = arrayA1.getParent();
      VariableDescriptionArgument vArr2 = arrayA2.getParent();
      return vArr1.equals(vArr2);
   }

}
