/*
 * Read-only jump-in-flow element: a simple flow element with no accessed values that is visited
 * through both visitor kinds, throws no types and reports a fixed id.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.USimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Implementation of jump-in-flow control flow element.
 */
public class ROJumpInFlow extends ROSimpleFlowElement implements IJumpInFlow {

    private static final long serialVersionUID = 1L;

    /**
     * DEFAULT constructor ONLY FOR SERIALIZATION USAGE
     */
    public ROJumpInFlow(){}
    
    /**
     * Constructor
     */
    public ROJumpInFlow(IJumpInFlow cfe){
     // Passes an empty accessed-value array, so getAccessedValues yields a zero-length array for
     // this element.
     super(cfe, USimpleExpression.EMPTY);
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
    
    /*
     * Class : ROJumpInFlow
     * 
     * @see com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROControlFlowElement#getId()
     */
    @Override
    public int getId() {
      // Constant rather than derived from accessed values: the inherited XOR over an empty array
      // would give 0, while here every jump-in-flow element gets the same id wherever it sits.
      return 4;
    }

    /*
     * Class : ControlFlowElementAdapter
     * 
     * @see com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElementAdapter#getCfgElement()
     */
    @Override
    public final IControlFlowElement getCfgElement() {
      // Returns itself as the control flow element it stands for.
      return this;
    }

    /*
     * Class : ControlFlowElementAdapter
     * 
     * @see com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElementAdapter#getThrownTypes()
     */
    @Override
    public IModelGeneralType[] getThrownTypes() {
      // Declares no thrown types by returning the shared empty array.
      return IModelGeneralType.EMPTY;
    }
}
