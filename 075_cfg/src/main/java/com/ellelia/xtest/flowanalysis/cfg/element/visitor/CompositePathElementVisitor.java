/*
 * Fans each visitor callback out to a fixed array of visitors, letting several visitors walk a
 * path in one pass. Every visit overload and postVisit calls each visitor in array order. preVisit
 * acts as a veto instead: the first visitor returning false stops the loop. The array is held by
 * reference, and an empty array makes preVisit return true and every other call a no-op.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.visitor;

import com.ellelia.xtest.flowanalysis.cfg.element.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IAssert;
import com.ellelia.xtest.flowanalysis.cfg.element.IDeallocation;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.cfg.element.INoOp;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IUnprocessedCodeElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;

public final class CompositePathElementVisitor implements IPathElementVisitor {

    private final IPathElementVisitor[] _aVisitors;

    public CompositePathElementVisitor(IPathElementVisitor[] aVisitors) {
        // The caller's array is stored as is, so later changes to its slots change which visitors
        // get called. A null array fails with NullPointerException on first use.
        _aVisitors = aVisitors;
    }

    @Override
    public void postVisit(IPathElement element) {
        // There is no veto here: each visitor gets postVisit regardless of its own preVisit
        // result. When this composite is driven by OneElementChecker, postVisit therefore only
        // follows a preVisit that every visitor accepted.
        for (int i = 0; i < _aVisitors.length; i++) {
            _aVisitors[i].postVisit(element);
        }
    }

    @Override
    public boolean preVisit(IPathElement element) {
        for (int i = 0; i < _aVisitors.length; i++) {
            // Short-circuits: with visitors A, B and C where B returns false, C's preVisit is
            // never called and the composite reports false.
            if (!_aVisitors[i].preVisit(element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void visit(final ISwitchStatement switchStatement) {
        // Each typed overload forwards in the same array order. The argument's static type picks
        // the matching overload on each child visitor.
        for (int i = 0; i < _aVisitors.length; i++) {
            _aVisitors[i].visit(switchStatement);
        }
    }

    @Override
    public void visit(final IIfStatement ifElement) {
        for (int i = 0; i < _aVisitors.length; i++) {
            _aVisitors[i].visit(ifElement);
        }
    }

    @Override
    public void visit(final IThrowStatement throwElement) {
        for (int i = 0; i < _aVisitors.length; i++) {
            _aVisitors[i].visit(throwElement);
        }
    }

    @Override
    public void visit(final IReturnStatement returnElement) {
        for (int i = 0; i < _aVisitors.length; i++) {
            _aVisitors[i].visit(returnElement);
        }
    }

    @Override
    public void visit(final MethodExit methodExit) {
        for (int i = 0; i < _aVisitors.length; i++) {
            _aVisitors[i].visit(methodExit);
        }
    }

    @Override
    public void visit(final MethodEntering methodEntering) {
        for (int i = 0; i < _aVisitors.length; i++) {
            _aVisitors[i].visit(methodEntering);
        }
    }

    @Override
    public void visit(final IScopeStart scopeStart) {
        for (int i = 0; i < _aVisitors.length; i++) {
            _aVisitors[i].visit(scopeStart);
        }
    }

    @Override
    public void visit(final IScopeEnd scopeEnd) {
        for (int i = 0; i < _aVisitors.length; i++) {
            _aVisitors[i].visit(scopeEnd);
        }
    }

    @Override
    public void visit(final IAssert assertElement) {
        for (int i = 0; i < _aVisitors.length; i++) {
            _aVisitors[i].visit(assertElement);
        }
    }

    @Override
    public void visit(final ISimpleAssignment definition) {
        for (int i = 0; i < _aVisitors.length; i++) {
            _aVisitors[i].visit(definition);
        }
    }

    @Override
    public void visit(final IJumpInFlow jumpInFlow) {
        for (int i = 0; i < _aVisitors.length; i++) {
            _aVisitors[i].visit(jumpInFlow);
        }
    }

    @Override
    public void visit(final INoOp empty) {
        for (int i = 0; i < _aVisitors.length; i++) {
            _aVisitors[i].visit(empty);
        }
    }

    @Override
    public void visit(final IAcquireLockElement acquireLockElement) {
        for (int i = 0; i < _aVisitors.length; i++) {
            _aVisitors[i].visit(acquireLockElement);
        }
    }

    @Override
    public void visit(final IReleaseLockElement releaseLockElement) {
        for (int i = 0; i < _aVisitors.length; i++) {
            _aVisitors[i].visit(releaseLockElement);
        }
    }

    @Override
    public void visit(final IDeallocation deallocationElement) {
        for (int i = 0; i < _aVisitors.length; i++) {
            _aVisitors[i].visit(deallocationElement);
        }
    }

    @Override
    public void visit(final IUnprocessedCodeElement unprocessedCodeElement) {
        for (int i = 0; i < _aVisitors.length; i++) {
            _aVisitors[i].visit(unprocessedCodeElement);
        }
    }

}
