/*
 * Gives branch optimizers a shared step that flips a conditional branch by negating the comparison
 * that produces its control value, while subclasses still supply optimizeBlock. The definition is
 * rewritten and the branching's inversion flag is toggled together, so that ConditionalBranching
 * later swaps its then and else targets and the flow keeps its meaning.
 */
package com.ellelia.xtest.flowanalysis.bytecode;

import com.ellelia.xtest.flowanalysis.cfg.element.Definition;
import com.ellelia.xtest.flowanalysis.cfg.utils.USubCfg;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;

/**
 * Optimizes conditional branches to simplify the instructions. The base class provides common
 * functionality.
 */
public abstract class BranchesOptimizer extends BasicBlockOptimizer {

  /**
   * Precondition: the block must end in a ConditionalBranching, otherwise the cast throws
   * ClassCastException.
   */
  protected void invertBranchCondition( BasicBlockInfo block ) {
    ConditionalBranching branching = (ConditionalBranching)block.getBasicBlockEnd();
    ISimpleExpression controlValue = branching.getControlValue();
    if( controlValue instanceof TemporaryVariable ) {
      Definition definition =
        USubCfg.findDefinition( block.getBody(), (TemporaryVariable)controlValue );
      // Only a temporary whose definition is found in this block's own body can be rewritten;
      // otherwise the block is left as it is.
      if( definition != null ) {
        IExpression definingExpression = definition.getDefiningExpression();
        if( definingExpression instanceof BinaryOperatorExpression ) {
          BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression)definingExpression;
          BinaryOperator operator = binaryExpression.getBinaryOperator();
          // Only equality and inequality comparisons are replaced by their negated operator with
          // the same operands; any other operator leaves the block untouched.
          if( UOperator.isEqualityOperator( operator ) ||
            UOperator.isInequalityOperator( operator ) ) {
            definition.setDefiningExpression(
              new BinaryOperatorExpression(
                (BinaryOperator)operator.negate(),
                binaryExpression.getValues() ) );
            // The condition is negated and the targets are swapped, so behaviour is kept; a second
            // call flips both back.
            branching.invert();
          }
        }
      }
    }
  }
}
