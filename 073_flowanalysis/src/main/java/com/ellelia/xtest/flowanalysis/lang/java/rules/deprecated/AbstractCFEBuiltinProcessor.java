/*
 * Adapts the pointer-based accept and process calls of the processor interface to subclasses that
 * work on plain path elements. Each final method unwraps the pointer with getPathElement and
 * delegates to acceptElement or processVariables, passing the path, tracked list and transitions
 * through unchanged.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

public abstract class AbstractCFEBuiltinProcessor implements IProcessor {

    protected abstract void processVariables(FlowPath path, IPathElement pathElement, TrackedList trackedList,
            Transitions transitions) throws RuleEngineException;

    protected abstract boolean acceptElement(FlowPath path, IPathElement pathElement);

    /**
     * @see IProcessor#accept(com.ellelia.xtest.flowanalysis.analyser.FlowPath,
     *      com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer)
     */
    public final boolean accept(FlowPath path, IFlowPathElementPointer pathElement) {
        // Subclasses receive only the unwrapped element; the pointer itself is not passed on.
        return this.acceptElement(path, pathElement.getPathElement());
    }

    /**
     * @see IProcessor#process(com.ellelia.xtest.flowanalysis.analyser.FlowPath,
     *      com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer, TrackedList, Transitions)
     */
    public final void process(FlowPath path, IFlowPathElementPointer pathElement, TrackedList trackedList,
            Transitions transitions) throws RuleEngineException {

        IPathElement processedElement = pathElement.getPathElement();
        // Any RuleEngineException thrown by the subclass propagates to the caller unchanged.
        this.processVariables(path, processedElement, trackedList, transitions);
    }
}
