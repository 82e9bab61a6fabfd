/*
 * Builds a unary operator argument around exactly one operand, and subclasses name the operator.
 * Almost every query is forwarded to the operand: related l-values, presentation, kind, signature,
 * correctness and variable descriptions. Only getWrapedPresentation adds the operator text, and
 * only hashing and equality also consider which operator is used. The operand can be swapped after
 * construction through setArgument.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.unary;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.argument.AbstractBaseArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.IArgument;
import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The base implementation for all unary operators constants.
 *
 */
public abstract class BaseUnaryOperatorArgument extends AbstractBaseArgument {

    /**
     * The operand is mutable through setArgument, so changing it while the object sits in a
     * hash-based collection changes its hash code and can make it unfindable.
     */
    protected IArgument _argument;
    
    public BaseUnaryOperatorArgument(IArgument argument) {
        _argument = argument;
    }

    /**
     * The Unary operator this implementation is for.
     * @return The unary operator this implementation is for.
     */
    protected abstract UnaryOperator getUnaryOperator();

    public IArgument getArgument() {
        return _argument;
    }
    
    public void setArgument(IArgument argument) {
        _argument = argument;
    }

    @Override
    public List<ILValue> getRelatedLValues() {
        return _argument.getRelatedLValues();
    }
    
    @Override
    public List<IArgument> getRelatedLArguments() {
      // A fresh list is built on each call, holding only the direct operand, not the operand's own
      // related arguments.
      List<IArgument> relatedArgs = new ArrayList<>();
      relatedArgs.add(_argument);
      return relatedArgs;
    }
  
    @Override
    public String getPresentation() {
        // The plain presentation leaves the operator out, so an operand presented as x gives x
        // here, while getWrapedPresentation puts the operator text in front of the operand's
        // wrapped form.
        return _argument.getPresentation();
    }

    @Override
    public String getWrapedPresentation() throws PreconditionException {
        StringBuilder sb = new StringBuilder();
        // The operator's toString is placed directly in front of the operand's wrapped text with
        // no separator.
        sb.append(getUnaryOperator().toString());
        sb.append(_argument.getWrapedPresentation());
        return sb.toString();
    }

    @Override
    public boolean presentationIsCorrect() {
        return _argument.presentationIsCorrect();
    }

    @Override
    public String getKind() throws PreconditionException {
        // The operator does not change the kind; an operator around an integer constant still
        // reports "IntegerConstant".
        return _argument.getKind();
    }
    
    @Override
    public String getSignature() throws PreconditionException {
        return _argument.getSignature();
    }

    @Override
    public Set<VariableDescription> getVariableDescriptions() throws PreconditionException {
        return _argument.getVariableDescriptions();
    }
    
    @Override
    public int hashCode(){
        return Objects.hash(_argument, getUnaryOperator());
    }
    
    @Override
    public boolean equals(Object obj){
        // Any BaseUnaryOperatorArgument subclass is accepted, so instances of two subclasses are
        // equal when their operators and operands match, since the concrete class is not compared.
        if(!(obj instanceof BaseUnaryOperatorArgument)){
            return false;
        }
        
        BaseUnaryOperatorArgument other = (BaseUnaryOperatorArgument)obj;
        return other._argument.equals(_argument)
            && Objects.equals(other.getUnaryOperator(), getUnaryOperator());
    }
}
