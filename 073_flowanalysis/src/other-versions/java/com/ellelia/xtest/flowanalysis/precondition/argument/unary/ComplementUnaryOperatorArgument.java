/*
 * Represents the complement operator applied to one variable description argument, with all
 * presentation, equality and containment logic inherited from the unary base. A clone wraps the
 * operand's copy looked up or made through the shared identity map, so an operand shared elsewhere
 * stays shared, and visitors are sent to their complement callback.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.unary;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;

import java.util.IdentityHashMap;

public class ComplementUnaryOperatorArgument extends UnaryOperatorArgument {

    public ComplementUnaryOperatorArgument(VariableDescriptionArgument argument) {
        super(argument);
    }

    @Override
    protected UnaryOperator getUnaryOperator() {
        return UnaryOperator.COMPLEMENT;
    }

    @Override
    public ComplementUnaryOperatorArgument createCloneObject(IdentityHashMap clones) throws CloneNotSupportedException {
        return new ComplementUnaryOperatorArgument((VariableDescriptionArgument)UDeepCloning.getClone(clones, _argument));
    }

    @Override
    public void accept(IArgumentVisitor visitor) {
        visitor.visitComplementUnaryOperatorArgument(this);
    }
}
