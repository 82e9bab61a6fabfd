/*
 * Base for arguments that apply one unary operator to a single operand: subclasses supply only the
 * operator, cloning and visitor dispatch, while this class forwards kind, correctness,
 * containment, description type and collected variable arguments to the operand. Presentation and
 * name put the operator text directly before the operand's presentation, with no space.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.unary;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;

import java.util.Objects;
import java.util.Set;

public abstract class UnaryOperatorArgument extends VariableDescriptionArgument {

    protected VariableDescriptionArgument _argument;

    public UnaryOperatorArgument(VariableDescriptionArgument argument) {
        _argument = argument;
    }

    protected abstract UnaryOperator getUnaryOperator();

    @Override
    public String getKind() {
        return _argument.getKind();
    }

    public VariableDescriptionArgument getArgument() {
        return _argument;
    }

    public void setArgument(VariableDescriptionArgument argument) {
        _argument = argument;
    }

    @Override
    public String getPresentation() {
        StringBuilder sb = new StringBuilder();
        sb.append(getUnaryOperator().toString());
        sb.append(_argument.getPresentation());
        return sb.toString();
    }

    @Override
    public String getName() {
        return getPresentation();
    }

    @Override
    public boolean isCorrect() {
        return _argument.isCorrect();
    }

    @Override
    public boolean contains(Argument argument, boolean bConsiderParameters) {
        // True when the operand equals the argument or contains it at any depth; the flag is
        // passed through unchanged.
        return _argument.equals(argument) || _argument.contains(argument, bConsiderParameters);
    }

    @Override
    public boolean contains(ILValue value) {
        return _argument.contains(value);
    }

    @Override
    public String getVariableDescriptionType() {
        return _argument.getVariableDescriptionType();
    }

    @Override
    public Set<VariableArgument> collectVarDescArguments() {
        return _argument.collectVarDescArguments();
    }

    @Override
    public int hashCode() {
        // Hashes the operand and the operator, the same two values equals compares.
        return Objects.hash(_argument, getUnaryOperator());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UnaryOperatorArgument)) {
            return false;
        }
        UnaryOperatorArgument other = (UnaryOperatorArgument)obj;
        // The class is not compared, only operand and operator, so instances of different
        // subclasses that return the same operator on equal operands are equal.
        return other._argument.equals(_argument) && other.getUnaryOperator() == getUnaryOperator();
    }
}
