package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Tells which exception types a method can throw.
 */
public interface IThrownTypesProvider {

  /**
   * ExceptionsFinderBuilder calls this from preInitialize, before any graph is analysed.
   */
  void initialize( IParasoftServiceContext context, IProgressMonitor progress ) throws InitializationFailedException;

  /**
   * Returns the types the method can throw, never null.
   */
  IModelGeneralType[] getThrownTypes( IModelMethod method );

  /**
   * Tells whether the method never returns normally.
   */
  boolean isAlwaysThrows( IModelMethod method );

  /**
   * Returns the matcher of the methods that throw when given a null argument.
   */
  AbstractMethodMatcher<?> getArgumentNullExceptionMatcher();
}
