/*
 * Represents unary minus over a single variable description argument; the unary base supplies
 * presentation, equality and containment, keyed on the operator returned here. Cloning wraps a
 * copy of the operand taken through the shared identity map, and visitor dispatch goes to the
 * minus-specific callback.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.unary;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;

import java.util.IdentityHashMap;

public class MinusUnaryOperatorArgument extends UnaryOperatorArgument {

    public MinusUnaryOperatorArgument(VariableDescriptionArgument argument) {
        super(argument);
    }

    @Override
    protected UnaryOperator getUnaryOperator() {
        return UnaryOperator.MINUS;
    }

    @Override
    public MinusUnaryOperatorArgument createCloneObject(IdentityHashMap clones) throws CloneNotSupportedException {
        return new MinusUnaryOperatorArgument((VariableDescriptionArgument)UDeepCloning.getClone(clones, _argument));
    }

    @Override
    public void accept(IArgumentVisitor visitor) {
        visitor.visitMinusUnaryOperatorArgument(this);
    }
}
