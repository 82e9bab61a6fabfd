/*
 * Contract for turning model types and method calls into text for precondition output;
 * UPresentation picks an implementation per language id.
 */
package com.ellelia.xtest.flowanalysis.precondition.presentation;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelGeneralType;

public interface IPreconditionPresentationProvider
{
  public String getTypePresentation( IModelGeneralType type );

  public String getMethodCallPresentation( IMethodCall methodCall );

}
