/*
 * Bundles what a path-building run needs: the incremental analysis environment, the method info
 * provider, a path building guide, an initial call stack, three method matchers, and the globals,
 * finals and handlers maps. Most of this state is fixed at construction. Only the method analysis
 * guide and the method exiting guide can be swapped through setters, and both start as
 * ALL_METHODS. The exceptions finder and the call graph are not stored here; they are fetched from
 * the incremental environment on every getter call.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IPathBuildingGuide;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.incremental.IIncrementalAnalysisEnvironment;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelDescriptor;

public final class PathBuildingEnvironment 
{
  private final IIncrementalAnalysisEnvironment _incrementalEnvironment;
  private final IPathBuildingGuide _pathBuildingGuide;
  private final IMethodInfoProvider _methodInfoProvider;
  /**
   * Mutable, unlike most fields: setMethodAnalysisGuide replaces it, and every later getter call
   * returns the new guide.
   */
  private IMethodAnalysisGuide _methodAnalysisGuide = IMethodAnalysisGuide.ALL_METHODS;
  /**
   * Also mutable, starting as ALL_METHODS until setMethodExitingGuide replaces it.
   */
  private IMethodExitingGuide _methodExitingGuide = IMethodExitingGuide.ALL_METHODS;
  /**
   * May be null, because the factory in this package passes null for it.
   */
  private final CallStack _initialCallStack;
  private final AbstractMethodMatcher<IModelDescriptor> _terminatorsMatcher;
  private final AbstractMethodMatcher<IModelDescriptor> _possibleTerminatorsMatcher;
  private final AbstractMethodMatcher<IModelDescriptor> _alwaysAnalyzeFunctionsMatcher;
  private final IGlobalsMap _globalsMap ;
  private final IFinalsMap _finalsMap;
  private final IHandlersMap _handlersMap;

  // Public
  
  public PathBuildingEnvironment( IIncrementalAnalysisEnvironment env, IMethodInfoProvider methodInfoProvider, 
                                  IPathBuildingGuide guide, CallStack initialCallStack,
                                  ITerminatorsMap terminatorsMap, AbstractMethodMatcher<IModelDescriptor> alwaysAnalyzeFunctionsMatcher,
                                  IGlobalsMap globalsMap, IFinalsMap finalsMap, IHandlersMap handlersMap )
  {
    // Splits the terminators map into its definite and possible terminator matchers, then
    // delegates. terminatorsMap must not be null, since both getters are called on it.
    this( env, methodInfoProvider, guide, initialCallStack, 
          terminatorsMap.getTerminatorsMatcher(), 
          terminatorsMap.getPossibleTerminatorMatcher(),
          alwaysAnalyzeFunctionsMatcher, globalsMap, finalsMap, handlersMap );
  }
  
  public PathBuildingEnvironment( IIncrementalAnalysisEnvironment env, IMethodInfoProvider methodInfoProvider, 
                                  IPathBuildingGuide guide, CallStack initialCallStack,
                                  AbstractMethodMatcher<IModelDescriptor> terminatorsMatcher,
                                  AbstractMethodMatcher<IModelDescriptor> possibleTerminatorsMatcher,
                                  AbstractMethodMatcher<IModelDescriptor> alwaysAnalyzeFunctionsMatcher,
                                  IGlobalsMap globalsMap, IFinalsMap finalsMap, IHandlersMap handlersMap )
  {
    super();
    _incrementalEnvironment = env;
    _pathBuildingGuide = guide;
    _methodInfoProvider = methodInfoProvider;
    _initialCallStack = initialCallStack;
    _terminatorsMatcher = terminatorsMatcher;
    _possibleTerminatorsMatcher = possibleTerminatorsMatcher;
    _alwaysAnalyzeFunctionsMatcher = alwaysAnalyzeFunctionsMatcher;
    _globalsMap = globalsMap;
    _finalsMap = finalsMap;
    _handlersMap = handlersMap;
  }
  
  public final IPathBuildingGuide getPathBuildingGuide()
  {
    return _pathBuildingGuide;
  }
  
 
  
  public final IExceptionsFinder getExceptionsFinder()
  {
    return _incrementalEnvironment.getExceptionsFinder();
  }
  
  public final IMethodInfoProvider getMethodInfoProvider()
  {
    return _methodInfoProvider;
  }
  
  public final IMethodAnalysisGuide getMethodAnalysisGuide()
  {
    return _methodAnalysisGuide;
  }
  
  public final void setMethodAnalysisGuide( IMethodAnalysisGuide guide )
  {
    _methodAnalysisGuide = guide;
  }
  
  public final IMethodExitingGuide getMethodExitingGuide()
  {
    return _methodExitingGuide;
  }
  
  public final void setMethodExitingGuide( IMethodExitingGuide guide )
  {
    _methodExitingGuide = guide;
  }

  /**
   * Asks the definite terminators matcher only; getPossibleTerminatorDescriptor asks the separate
   * possible-terminators matcher, so a method can be checked against each list on its own.
   */
  public IModelDescriptor getTerminatorDescriptor( IModelMethod method )
  {
    return _terminatorsMatcher.getAssociatedObject( method );
  }
  
  /**
   * Uses the always-analyze matcher, which comes straight from a constructor argument rather than
   * from the terminators map.
   */
  public IModelDescriptor getAlwaysAnalyzeFunctionDescriptor( IModelMethod method )
  {
    return _alwaysAnalyzeFunctionsMatcher.getAssociatedObject( method );
  }
  
  public IModelDescriptor getPossibleTerminatorDescriptor( IModelMethod method )
  {
    return _possibleTerminatorsMatcher.getAssociatedObject( method );
  }

  public final CallStack getInitialCallStack()
  {
    return _initialCallStack;
  }

  public final IMethodCallGraph getMethodCallGraph()
  {
    return _incrementalEnvironment.getMethodCallGraph();
  }
  
  public final IIncrementalAnalysisEnvironment getIncrementalAnalysisEnvironment()
  {
    return _incrementalEnvironment;
  }
  
  public final IGlobalsMap getGlobalsMap()
  {
    return _globalsMap;
  }

  public final IFinalsMap getFinalsMap()
  {
    return _finalsMap;
  }

  public final IHandlersMap getHandlersMap()
  {
    return _handlersMap;
  }

  @Override
  public boolean equals( Object obj )
  {
    // With no declared superclass this is Object's identity equality, so two environments built
    // from the same arguments are still unequal; hashCode agrees with that.
    return super.equals( obj );
  }
  
  @Override
  public int hashCode()
  {
    return super.hashCode();
  }
}
