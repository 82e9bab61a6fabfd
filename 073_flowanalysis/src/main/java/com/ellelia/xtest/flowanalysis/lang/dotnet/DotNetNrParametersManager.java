/*
 * Parameters for the NullReference rule, which uses the shared .NET settings and treats no method
 * as refusing null arguments.
 */
package com.ellelia.xtest.flowanalysis.lang.dotnet;

import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.FalseMethodMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * Implementation of parameters manager for NullReference rule.
 */
public class DotNetNrParametersManager extends DotNetBaseParametersManager {

  public DotNetNrParametersManager( ParameterizableMap parameterizableMap ) {
    super( parameterizableMap );
  }

  @Override
  public AbstractMethodMatcher<IMethodDescriptor> createNullNotAcceptors() {
    // The false matcher matches no method, so no parameter is a null-not-acceptor.
    return FalseMethodMatcher.INSTANCE_IMODEL_METHOD_DESC;
  }
}
