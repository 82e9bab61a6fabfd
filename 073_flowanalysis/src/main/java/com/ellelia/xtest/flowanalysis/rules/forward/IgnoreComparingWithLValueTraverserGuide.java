/*
 * Decides whether l-value traversal of a path element should follow only right-hand-side parent
 * l-values, judging by the element's defining expression. Equality comparisons are the only case
 * it handles: with no l-value operand it answers true, and with one it passes that l-value and the
 * other operand to a subclass hook.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.ValueOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;

public abstract class IgnoreComparingWithLValueTraverserGuide extends IncorrectUsageRuleEnforcer.AbstractLValueTraverserGuide {

   protected IgnoreComparingWithLValueTraverserGuide() {/* nop */}

   /**
    * {@inheritDoc}
    */
   public boolean shouldVisitOnlyRhsParentLValues( IPathElement element ) {
      // An element without a definition never restricts traversal.
      IDefinition definition = UControlFlowElement.getDefinition( element );
      if( definition == null ) {
         return false;
      }
      return shouldVisitOnlyRhsParentLValues( definition.getDefiningExpression() );
   }

   protected boolean shouldVisitOnlyRhsParentLValues( IExpression definingExpression ) {
      if( !(definingExpression instanceof ValueOperatorExpression) ) {
         return false;
      }
      final ValueOperatorExpression expression = (ValueOperatorExpression)definingExpression;
      // Any operator that is not equality answers false here.
      if( UOperator.isEqualityOperator( expression.getOperator() ) ) {
         final ISimpleExpression[] aUsedValues = expression.getValues();
         int idx = -1;
         // Takes the first l-value operand: for x == 0, idx is 0 and the checked value is operand
         // 1; for 0 == x, idx is 1 and 1 - idx gives operand 0.
         if( aUsedValues[0] instanceof ILValue ) {
            idx = 0;
         }
         else if( aUsedValues[1] instanceof ILValue ) {
            idx = 1;
         }
         // Neither operand is an l-value, so the comparison is treated as rhs-only without asking
         // the subclass.
         if( idx < 0 ) {
            return true;
         }
         final ILValue var = (ILValue)aUsedValues[idx];
         final ISimpleExpression checkedValue = aUsedValues[1 - idx];
         return shouldVisitOnlyRhsParentLValuesOfEquality( var, checkedValue );
      }
      return false;
   }

   /**
    * Receives the l-value operand and the other operand of an equality.
    */
   protected abstract boolean shouldVisitOnlyRhsParentLValuesOfEquality( ILValue var,
                                                                         ISimpleExpression checkedValue );
}
