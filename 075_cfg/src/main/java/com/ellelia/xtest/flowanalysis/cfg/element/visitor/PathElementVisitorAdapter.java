/*
 * A visitor base whose path-level hooks do nothing: preVisit accepts every element, and the
 * entering, exit and postVisit callbacks are empty. Subclasses override only the callbacks they
 * need.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.visitor;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ControlFlowVisitorAdapter;

public class PathElementVisitorAdapter extends ControlFlowVisitorAdapter implements
        IPathElementVisitor {
    @Override
    public void visit(MethodEntering methodEntering) {
    }

    @Override
    public void visit(MethodExit methodExit) {
    }

    @Override
    public boolean preVisit(IPathElement element) {
        // Returning true means no element is filtered out unless a subclass overrides this method.
        return true;
    }

    @Override
    public void postVisit(IPathElement element) {
    }
}
