package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.FalseMethodMatcher;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Thrown types provider that gives the exception types a method declares; no method always
 * throws and no method is known to throw on a null argument.
 */
public class DeclaredThrownTypesProvider implements IThrownTypesProvider {

  @Override
  public void initialize( IParasoftServiceContext context, IProgressMonitor progress ) {
    // nothing to prepare
  }

  @Override
  public IModelGeneralType[] getThrownTypes( IModelMethod method ) {
    // A null method and a null declared list both give EMPTY, which keeps the interface's
    // never-null result.
    IModelGeneralType[] aTypes = method == null ? null : method.getExceptionGeneralTypes();
    return aTypes == null ? IModelGeneralType.EMPTY : aTypes;
  }

  @Override
  public boolean isAlwaysThrows( IModelMethod method ) {
    // Declared types say nothing about always throwing, so every method is taken as able to return
    // normally.
    return false;
  }

  @Override
  public AbstractMethodMatcher<?> getArgumentNullExceptionMatcher() {
    // No method is treated as throwing on a null argument.
    return FalseMethodMatcher.INSTANCE;
  }
}
