/*
 * Represents the address-of operator applied to a variable description argument; presentation,
 * name, equality and containment come from the unary base, which puts the operator before the
 * operand. Cloning rebuilds it around a copy of the operand taken from the shared identity map,
 * and visitors reach it through their address-of callback.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.unary;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;

import java.util.IdentityHashMap;

public class AddressOfArgument extends UnaryOperatorArgument {

    public AddressOfArgument(VariableDescriptionArgument argument) {
        super(argument);
    }

    @Override
    protected UnaryOperator getUnaryOperator() {
        return UnaryOperator.ADDRESS;
    }

    @Override
    public AddressOfArgument createCloneObject(IdentityHashMap clones) throws CloneNotSupportedException {
        return new AddressOfArgument((VariableDescriptionArgument)UDeepCloning.getClone(clones, _argument));
    }

    @Override
    public void accept(IArgumentVisitor visitor) {
        visitor.visitAddressOfArgument(this);
    }
}
