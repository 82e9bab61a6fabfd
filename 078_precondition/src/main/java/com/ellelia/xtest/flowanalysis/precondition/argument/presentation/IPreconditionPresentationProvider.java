package com.ellelia.xtest.flowanalysis.precondition.argument.presentation;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Per-language rendering of types and calls, registered through UPresentation.setProvider.
 */
public interface IPreconditionPresentationProvider {
  /**
   * @param type
   * @return string representation of modelGeneralType in a current language
   */
  public String getTypePresentation( IModelGeneralType type );

  /**
   * @param methodCall
   * @return string representation of method call in a current language
   */
  public String getMethodCallPresentation( IMethodCall methodCall );
}
