/*
 * Wraps another matcher and forwards both descriptor lookups to it unchanged. The state-aware
 * match reports a hit exactly when the wrapped matcher returns a non-null descriptor for the call,
 * so match and getAssociatedObject can never disagree. The two-argument match throws
 * unconditionally, so callers must supply a simulation state.
 */
package com.ellelia.xtest.flowanalysis.rules.matchers;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;

public class AbstractMethodCallMatcher implements IMethodCallMatcher<ModelMethodDescriptor>
{

  private final IMethodCallMatcher<ModelMethodDescriptor> _matcher;

  public AbstractMethodCallMatcher( IMethodCallMatcher<ModelMethodDescriptor> matcher )
  {
    _matcher = matcher;
  }

  @Override
  public final boolean match( IMethodCall methodCall,
                              IModelMethod targetMethod,
                              SimulationState simulationState )
  {
    // A null descriptor means no match; any non-null descriptor counts as a match, whatever its
    // content.
    return getAssociatedObject( methodCall, targetMethod, simulationState ) != null;
  }

  @Override
  public final boolean match( IMethodCall methodCall,
                              IModelMethod targetMethod )
  {
    // Both match overloads are final, so a subclass cannot bring this stateless form back.
    throw new UnsupportedOperationException( "Method is deprecated" );
  }

  @Override
  public ModelMethodDescriptor getAssociatedObject( IMethodCall methodCall,
                                                    IModelMethod targetMethod,
                                                    SimulationState simulationState )
  {
    return _matcher.getAssociatedObject( methodCall, targetMethod, simulationState );
  }

  @Override
  public ModelMethodDescriptor getAssociatedObject( IModelMethod targetMethod )
  {
    return _matcher.getAssociatedObject( targetMethod );
  }

}
