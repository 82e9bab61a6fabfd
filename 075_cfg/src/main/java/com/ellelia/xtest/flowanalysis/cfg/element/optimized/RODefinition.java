package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.dumper.VariableWrapper;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Simple definition control flow element. Is used to represent definition
 * of one variable. 
 * Defining expression is any r-value expression, array of defined variables contains 
 * only one (this one) object.
 * Many copy assignment can be represented by this element, every assignment to be exact.
 */
public class RODefinition extends ROAbstractDefinition implements ISimpleAssignment {

    private static final long serialVersionUID = 8777866724010810442L;
    private ILValue _definedVariable = null;
    /**
     * Always a one-element array holding _definedVariable; keep the two in step when either is
     * assigned.
     */
    private transient ILValue[] _definedVariables;
    
    private static final String _DEFINED_VARIABLE = "definedVar";
    
    
    /**
     * DEFAULT constructor ONLY FOR SERIALIZATION USAGE
     */
    public RODefinition(){} 
    
    @Override
    public void readControlFlowElement(ICfgReadProcessor pReader) {
        super.readControlFlowElement(pReader);
        
        _definedVariable = (ILValue) pReader.readExpression(_DEFINED_VARIABLE);
        // The one-element array is rebuilt after reading because the field is transient and is not
        // written by processControlFlowElement.
        _definedVariables = new ILValue[]{_definedVariable};
    }
    
    /**
     * Constructor
     */
    public RODefinition(ISimpleAssignment cfe){
        // The source is passed twice: once as the element and once as the definition whose
        // defining expression is copied.
        super(cfe, cfe);
        _definedVariable = (ILValue)VariableWrapper.unwrap(cfe.getDefinedVariable());
        _definedVariables = new ILValue[]{_definedVariable};
    } 
    
    /**
     * @see com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROBasicElement#accept(com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor)
     */
    public void accept(ICfgElementVisitor visitor){
        visitor.visit(this);
    }
    
    /*
     * @see com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor#visit(com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement)
     */
    public void accept(IPathElementVisitor visitor){
        visitor.visit(this);
    }

    /**
     * Use with caution: will not return correct results if {@link #getDefinedVariable()} has not been initialized yet.
     */
    public int getId() {
        // Throws NullPointerException if the defined variable or defining expression is still
        // null, as after the no-argument constructor before reading.
        return _definedVariable.getId() ^ getDefiningExpression().getId();
    }
    
    /*
     * @see com.ellelia.xtest.flowanalysis.cfg.element.IDefinition#getDefinedVariable()
     */
    public ILValue getDefinedVariable() {
        return _definedVariable;
    }

    public ILValue[] getDefinedVariables() {
        return _definedVariables;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      // Java deserialization skips transient fields, so the array must be rebuilt from the
      // restored single variable.
      _definedVariables = new ILValue[]{_definedVariable};
    }
    
    @Override
    public void processControlFlowElement(ICfgProcessor pWriter) {
        super.processControlFlowElement(pWriter);
        
        pWriter.processExpr(_definedVariable, _DEFINED_VARIABLE);
    }
}
