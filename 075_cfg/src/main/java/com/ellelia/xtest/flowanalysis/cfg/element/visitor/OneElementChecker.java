/*
 * Runs one visitor over a single path element in the fixed order preVisit, accept, postVisit.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.visitor;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

public class OneElementChecker {

    private IPathElementVisitor _visitor = null;

    public OneElementChecker(IPathElementVisitor visitor) {
        super();
        this._visitor = visitor;
    }

    protected IPathElementVisitor getVisitor() {
        return _visitor;
    }

    public void visit(IPathElement element) {
        // If preVisit returns false, neither accept nor postVisit runs. accept dispatches to the
        // visit overload matching the element's type.
        if (_visitor.preVisit(element)) {
            element.accept(_visitor);
            _visitor.postVisit(element);
        }
    }
}
