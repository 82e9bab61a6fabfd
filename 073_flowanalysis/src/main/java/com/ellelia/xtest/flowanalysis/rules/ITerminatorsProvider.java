package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Provides the methods terminating the application (exit, abort...).
 */
public interface ITerminatorsProvider {

  AbstractMethodMatcher<IModelDescriptor> getTerminatorsMatcher();

  /**
   * Debug terminators are provided apart from the plain terminators.
   */
  IModelMethod[] getTerminators();

  IModelMethod[] getDebugTerminators();
}
