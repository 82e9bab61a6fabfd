/*
 * Implements every ICfeVisitor method with a default that either does nothing or forwards to a
 * protected hook shared by related kinds: switch, if and assert go to visitConditional, scope
 * start and end to visitScopeBoundary, simple assignments to visitDefinitionCfe, and lock acquire
 * and release to visitSynchElement. Throw, return, jump, no-op, deallocation and unprocessed-code
 * elements are ignored. A subclass overrides one hook to handle a whole group, or one visit to
 * handle a single kind. Overriding a visit without calling super keeps that kind out of its hook,
 * as CfgComplexityEvaluator does for if and switch.
 */
package com.ellelia.xtest.flowanalysis.cfg.visitor;

import com.ellelia.xtest.flowanalysis.cfg.element.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IAssert;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IDeallocation;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinitionCfe;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.cfg.element.INoOp;
import com.ellelia.xtest.flowanalysis.cfg.element.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeBoundary;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISynchElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IUnprocessedCodeElement;

public class ControlFlowVisitorAdapter implements ICfeVisitor {

  public void visit(ISwitchStatement switchStatement) {
    visitConditional(switchStatement);
  }

  public void visit(IIfStatement ifStatement) {
    visitConditional(ifStatement);
  }

  public void visit(IThrowStatement throwStatement) {
    // intentionally empty
  }

  public void visit(IReturnStatement returnStatement) {
    // intentionally empty
  }

  public void visit(IAssert assertCfe) {
    visitConditional(assertCfe);
  }

  public void visit(IScopeStart scopeStart) {
    visitScopeBoundary(scopeStart);
  }

  public void visit(IScopeEnd scopeEnd) {
    visitScopeBoundary(scopeEnd);
  }

  public void visit(ISimpleAssignment assignmentCfe) {
    visitDefinitionCfe(assignmentCfe);
  }

  public void visit(IJumpInFlow jumpInFlowCfe) {
    // intentionally empty
  }

  public void visit(INoOp noOp) {
    // intentionally empty
  }

  public void visit(IAcquireLockElement acquireLockElement) {
    visitSynchElement(acquireLockElement);
  }

  public void visit(IReleaseLockElement releaseLockElement) {
    visitSynchElement(releaseLockElement);
  }

  public void visit(IDeallocation deallocationCfe) {
    // intentionally empty
  }

  public void visit(IUnprocessedCodeElement unprocessedCodeElement){
    // intentionally empty
  }

  /**
   * Reached only from simple assignments here, though the parameter accepts any IDefinitionCfe.
   */
  protected void visitDefinitionCfe(IDefinitionCfe definitionCfe) {
    // intentionally empty
  }

  /**
   * Receives switch, if and assert elements alike, so an override that needs the concrete kind
   * must test for it.
   */
  protected void visitConditional(IConditional cofnitionalCfe) {
    // intentionally empty
  }

  protected void visitScopeBoundary(IScopeBoundary scopeBoundaryCfe) {
    // intentionally empty
  }

  protected void visitSynchElement(ISynchElement synchCfe) {
    // intentionally empty
  }

}
