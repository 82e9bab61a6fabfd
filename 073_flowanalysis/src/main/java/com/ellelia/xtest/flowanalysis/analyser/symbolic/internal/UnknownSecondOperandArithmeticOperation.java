/*
 * Represents an arithmetic operation whose second operand is not a known value and is instead
 * described by references to its region. accept dispatches to the visitor overload for this type.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;

/**
 * Represents an operation with unknown second operand.
 */
public class UnknownSecondOperandArithmeticOperation extends ArithmeticOperation {

   /**
    * Stored exactly as passed in; the getter returns this same object.
    */
   private final References _referencesToSecondOperand;

   public UnknownSecondOperandArithmeticOperation(Operator operator,
                                                  References referencesToSecondOperand) {
      super(operator);
      _referencesToSecondOperand = referencesToSecondOperand;
   }

   /**
    * @return the referencesToSecondOperand
    */
   public References getReferencesToSecondOperand() {
      return _referencesToSecondOperand;
   }

   @Override
   public void accept(IRegionOperationVisitor visitor) {
      visitor.visit(this);
   }
}
