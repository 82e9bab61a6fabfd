/*
 * Supplies the ArgumentNullException rule with a null-not-acceptor matcher that wraps a matcher
 * given by the caller. For each method, the wrapper asks the scoped method info provider for its
 * control flow graphs. Methods with at least one graph are never matched, and all others are
 * looked up in the wrapped matcher.
 */
package com.ellelia.xtest.flowanalysis.lang.dotnet;

import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * Implementation of parameters manager for ArgumentNullException rule.
 */
public class DotNetAnParametersManager extends DotNetBaseParametersManager {

  /**
   * Matcher given by the caller; it is queried only through the wrapper that
   * createNullNotAcceptors builds.
   */
  private final AbstractMethodMatcher<IMethodDescriptor> _aneMethodsMatcher;

  public DotNetAnParametersManager( AbstractMethodMatcher<IMethodDescriptor> aneMethodsMatcher,
      ParameterizableMap parameterizableMap ) {
    super( parameterizableMap );
    _aneMethodsMatcher = aneMethodsMatcher;
  }

  @Override
  public AbstractMethodMatcher<IMethodDescriptor> createNullNotAcceptors() {
    return new ArgumentNullMethodMatcher( _aneMethodsMatcher );
  }

  /**
   * Matcher that delegates to the wrapped matcher only for methods without control flow graphs.
   */
  private static final class ArgumentNullMethodMatcher
      extends AbstractMethodMatcher<IMethodDescriptor> {

    private final AbstractMethodMatcher<IMethodDescriptor> _aneMethodsMatcher;

    ArgumentNullMethodMatcher( AbstractMethodMatcher<IMethodDescriptor> aneMethodsMatcher ) {
      _aneMethodsMatcher = aneMethodsMatcher;
    }

    @Override
    public IMethodDescriptor getMaskedAssociatedObject( IModelMethod method, IModelType type ) {
      // A method with one or more CFGs yields null, so no descriptor is associated with it; a
      // method whose CFG array is empty is looked up in the wrapped matcher.
      if( Configuration.getScopedMethodInfoProvider().getMethodInfo( method ).getCfgs().length > 0 ) {
        return null;
      } else {
        return _aneMethodsMatcher.getAssociatedObject( method, type );
      }
    }
  }

}
