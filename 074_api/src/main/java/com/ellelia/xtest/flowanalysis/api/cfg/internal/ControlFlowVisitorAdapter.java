/*
 * Gives every ICfeVisitor callback a default, so subclasses override only what they need. Related
 * element kinds are funnelled into four shared hooks: switch, if and assert into visitConditional,
 * scope start and end into visitScopeBoundary, simple and multi-definitions into
 * visitDefinitionCfe, and lock acquire and release into visitSynchElement. All hooks and the
 * remaining callbacks do nothing.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.flowanalysis.api.cfg.IMultiDefinitionCfe;
import com.ellelia.xtest.flowanalysis.api.cfg.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IAssert;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfeVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IConditional;
import com.ellelia.xtest.flowanalysis.api.cfg.IDeallocation;
import com.ellelia.xtest.flowanalysis.api.cfg.IDefinitionCfe;
import com.ellelia.xtest.flowanalysis.api.cfg.IIfStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.api.cfg.INoOp;
import com.ellelia.xtest.flowanalysis.api.cfg.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IReturnStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeBoundary;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeEnd;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeStart;
import com.ellelia.xtest.flowanalysis.api.cfg.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.api.cfg.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.ISynchElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IThrowStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IUnprocessedCodeElement;

/**
 * It is a default implementation of ControlFlowVisitor interface.
 * 
 */
public class ControlFlowVisitorAdapter implements ICfeVisitor{

  /**
   * A subclass that overrides this callback without calling super takes switch statements out of
   * visitConditional. CfgComplexityEvaluator does this for both switch and if statements.
   */
  @Override
  public void visit(ISwitchStatement switchStatement) {
    // default implementation
    visitConditional(switchStatement);
  }

  @Override
  public void visit(IIfStatement ifStatement) {
    // default implementation
    visitConditional(ifStatement);
  }

  @Override
  public void visit(IThrowStatement throwStatement) {
    //empty - should be overriden
  }

  @Override
  public void visit(IReturnStatement returnStatement) {
    //empty - should be overriden
  }

  @Override
  public void visit(IAssert assertCfe) {
    // default implementation
    visitConditional(assertCfe);
  }

  /**
   * Start and end reach the same hook, so the argument's type is what tells which boundary it is.
   */
  @Override
  public void visit(IScopeStart scopeStart) {
    visitScopeBoundary(scopeStart);
  }
  
  @Override
  public void visit(IScopeEnd scopeEnd) {
    visitScopeBoundary(scopeEnd);
  }
  
  /**
   * Overriding visitDefinitionCfe covers both definition kinds at once, as InvalidCFEsRemover
   * does.
   */
  @Override
  public void visit(ISimpleAssignment definition) {
    visitDefinitionCfe(definition);
  }

  public void visit(IMultiDefinitionCfe definition) {
    visitDefinitionCfe(definition);
  }

  @Override
  public void visit(IJumpInFlow element) {
  }

  @Override
  public void visit(INoOp noOp) {
    //empty - should be overriden
  }

  /**
   * Acquire and release share visitSynchElement, so a subclass that must tell them apart checks
   * the element's type or overrides these callbacks.
   */
  @Override
  public void visit(IAcquireLockElement acquireLockElement){
    // default implementation
    visitSynchElement(acquireLockElement);
  }

  @Override
  public void visit(IReleaseLockElement releaseLockElement){
    // default implementation
    visitSynchElement(releaseLockElement);
  }
  
  @Override
  public void visit(IUnprocessedCodeElement unprocessedCodeElement) {
    //empty - should be overriden
  }

  @Override
  public void visit(IDeallocation deallocation) {
  }

  /**
   * These hooks are protected and empty, and they run only through the visit callbacks above.
   */
  protected void visitDefinitionCfe( IDefinitionCfe definition ){
  }

  protected void visitConditional( IConditional conditional ){
  }

  protected void visitScopeBoundary( IScopeBoundary scopeBoundary ){
  }

  protected void visitSynchElement( ISynchElement synchronizationCfe ){
  }
}
