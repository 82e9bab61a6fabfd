package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDeallocation;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Control flow element for language construction which deallocates memory. 
 * It is used in languages with explicit memory dealocation mechanism.
 * 
 * See <code>IDeallocation</code> for informal API specification.
 */
public class RODeallocation extends ROSimpleFlowElement implements IDeallocation {

    private static final long serialVersionUID = 1L;

    /**
     * DEFAULT constructor ONLY FOR SERIALIZATION USAGE
     */
    public RODeallocation(){}

    /**
     * Constructor
     */
    public RODeallocation(IDeallocation cfe){
        // The deallocated object is held as the only accessed value, so getDeallocatedObject reads
        // index 0.
        super(cfe, new ISimpleExpression[]{cfe.getDeallocatedObject()});
    }

    /**
     * @see com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROBasicElement#accept(com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor)
     */
    public void accept(ICfgElementVisitor visitor) {
        // Overloaded accept: this one dispatches to the CFG element visitor, the next to the path
        // element visitor.
        visitor.visit(this);
    }

    /*
     * @see com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor#visit(com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement)
     */
    public void accept(IPathElementVisitor visitor){
        visitor.visit(this);
    }

    /**
     * Gets expression representing deallocated object.
     * 
     * @return object reference 
     */
    public ITyped getDeallocatedObject() {
        // The cast relies on the constructor having stored an ITyped value at index 0.
        return (ITyped)getAccessedValues()[0];
    }

    /*
     * Class : ControlFlowElementAdapter
     * 
     * @see com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElementAdapter#getCfgElement()
     */
    @Override
    public final IControlFlowElement getCfgElement() {
      return this;
    }

    /*
     * Class : ControlFlowElementAdapter
     * 
     * @see com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElementAdapter#getThrownTypes()
     */
    @Override
    public IModelGeneralType[] getThrownTypes() {
      // A deallocation is modelled as throwing nothing.
      return IModelGeneralType.EMPTY;
    }
}
