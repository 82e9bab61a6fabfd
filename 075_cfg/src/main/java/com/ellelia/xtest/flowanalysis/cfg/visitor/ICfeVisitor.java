/*
 * Declares one visit overload per kind of control-flow element, so code holding an element can
 * choose behaviour by its kind without casts; CfgComplexityEvaluator passes itself to each
 * element's accept for that purpose. Method-call elements are absent here and are added by
 * ICfgElementVisitor.
 */
package com.ellelia.xtest.flowanalysis.cfg.visitor;

import com.ellelia.xtest.flowanalysis.cfg.element.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IAssert;
import com.ellelia.xtest.flowanalysis.cfg.element.IDeallocation;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.cfg.element.INoOp;
import com.ellelia.xtest.flowanalysis.cfg.element.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IUnprocessedCodeElement;

/**
 * Every visitor must implement any overload added here; extending ControlFlowVisitorAdapter
 * supplies an empty or grouping default.
 */
public interface ICfeVisitor {
  
  public void visit(ISwitchStatement switchStatement);
  
  public void visit(IIfStatement ifStatement);
  
  public void visit(IAssert assertCfe);
  
  public void visit(IScopeStart scopeStart);
  
  public void visit(IScopeEnd scopeEnd);
  
  public void visit(IAcquireLockElement acquireLockElement);
  
  public void visit(IReleaseLockElement releaseLockElement);
  
  public void visit(IThrowStatement throwStatement);
  public void visit(IReturnStatement returnStatement);
  
  public void visit(ISimpleAssignment assignmentCfe);
  
  public void visit(IJumpInFlow jumpInFlowCfe);
  
  public void visit(INoOp noOp);

  public void visit(IDeallocation deallocationCfe);
  
  /**
   * Unprocessed-code elements arrive here; CfgComplexityEvaluator treats them as an error and
   * stops.
   */
  public void visit(IUnprocessedCodeElement unprocessedCodeElement);

}
