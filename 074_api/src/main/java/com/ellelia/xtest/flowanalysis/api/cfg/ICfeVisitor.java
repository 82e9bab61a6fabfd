package com.ellelia.xtest.flowanalysis.api.cfg;

/**
 * Visitor interface for control flow elements representing basic language constructs.
 * List of visit callbacks in this interface leaves out control flow elements
 * representing method calls. Consumers that also want to handle method call control flow elements
 * should implement {@link ICfgElementVisitor} instead of this interface.
 */
public interface ICfeVisitor {

  /**
   * Method call elements have no callback here; they are visited through ICfgElementVisitor.
   */
  public void visit(ISwitchStatement switchStatement);
  
  public void visit(IIfStatement ifStatement);

  public void visit(IAssert assert_);
  
  public void visit(IScopeStart scopeStart);
  
  public void visit(IScopeEnd scopeEnd);
  
  public void visit(IAcquireLockElement acquireLockElement);
  
  public void visit(IReleaseLockElement releaseLockElement);
  
  public void visit(IThrowStatement throw_);

  public void visit(IReturnStatement return_);

  public void visit(ISimpleAssignment assignment);
  
  public void visit(IJumpInFlow jumpInFlow);
  
  public void visit(INoOp noOp);
  
  public void visit(IDeallocation deallocation);

  /**
   * Elements of every kind listed here must be handled, since each element dispatches to its own
   * overload through accept.
   */
  public void visit(IUnprocessedCodeElement unprocessedCodeElement);
}
