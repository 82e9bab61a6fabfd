/*
 * Shared base for the read-only conditional elements. The constructor unwraps the source
 * condition's accessed and additional accessed values and hands them to the common element
 * constructor. The control value is the first accessed value, and ids and thrown types are fixed
 * here for every subclass.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.dumper.VariableWrapper;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * A conditional statement (<em>IConditional</em> implementation)
 */
abstract class ROConditional extends ROControlFlowElement implements IConditional {

    private static final long serialVersionUID = 5422899688655141681L;

    /**
     * DEFAULT constructor ONLY FOR SERIALIZATION USAGE
     */
    ROConditional(){}

    /**
     * Constructor
     *
     * @param cfe control flow elements to clone
     */
    ROConditional(IConditional cfe){
        super(cfe, VariableWrapper.unwrapAll(cfe.getAccessedValues()),
              VariableWrapper.unwrapAll(cfe.getAdditionalAccessedValues()));
    }

    /*
     * @see com.ellelia.xtest.flowanalysis.cfg.element.IConditional#getControlValue()
     */
    public final ISimpleExpression getControlValue() {
        // Precondition: the accessed-value array must be non-empty, otherwise this throws
        // ArrayIndexOutOfBoundsException.
        return getAccessedValues()[0];
    }

    @Override
    public int getId() {
        // Adds one to the XOR of the accessed-value ids; with ids 3 and 5 that is (3^5)+1 = 7.
        return 1+super.getId();
    }

    @Override
    public final IControlFlowElement getCfgElement() {
        return this;
    }

    @Override
    public IModelGeneralType[] getThrownTypes() {
        return IModelGeneralType.EMPTY;
    }

    @Override
    public void processControlFlowElement(ICfgProcessor pWriter) {
        super.processControlFlowElement(pWriter);
    }
}
