package com.ellelia.xtest.cpp.api.scope;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.util.Collection;

/**
 * Scope adjusters allowing to modify the initial scope requested by users.
 */
public interface IScopeAdjuster {
  
 /**
  * Changes originalScope in place, since the method returns nothing.
  */
 public void adjustScope(Collection<ITestableInput> originalScope, IResultsServiceContext context);
}
