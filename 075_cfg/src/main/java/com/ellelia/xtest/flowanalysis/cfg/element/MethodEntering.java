package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * A path element which marks the spot where a program enters a method.
 *
 */
public class MethodEntering extends MethodCallPathElement {

  private static final long serialVersionUID = 7093870878746195120L;

  /**
   * Creates an instance.
   * 
   * @param methodCall
   *          the method call that enters a method
   * @param targetMethod
   *          method to be entered, null if unknown
   */
  public MethodEntering( IMethodCall methodCall, IModelMethod targetMethod ) {
    super( methodCall, targetMethod );
  }

  /**
   * @see AbstractVisitablePathElement#accept(IPathElementVisitor)
   */
  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * @see IPathElement#getThrownTypes()
   */
  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }

}
