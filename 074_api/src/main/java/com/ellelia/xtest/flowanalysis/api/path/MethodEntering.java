package com.ellelia.xtest.flowanalysis.api.path;

import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Entering method call.
 */
public class MethodEntering
  extends MethodCallPathElement {

  /**
   * Keeps serialized forms compatible as long as the fields do not change.
   */
  private static final long serialVersionUID = 7093870878746195120L;

  /**
   * Initializes method entering path element.
   * 
   * @param methodCall called method declaration, could be <code>null</code>.
   * @param targetMethod methods target.
   */
  public MethodEntering( IMethodCall methodCall,
                         IModelMethod targetMethod ) {
    super( methodCall, targetMethod );
  }

  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    // Entering a call never throws, so this always returns the shared empty array.
    return IModelGeneralType.EMPTY;
  }

}
