/*
 * Holds the analysis-wide inputs once and hands out a new PathBuildingEnvironment for each
 * request. Each request first gets an incremental analysis environment from the
 * IncrementalAnalysisManager singleton, passing the call graph, terminators map, handlers map and
 * exceptions finder. It then wraps that environment with a path building guide chosen by whether
 * symbolic simulation is on. The always-analyze matcher and the globals, finals and handlers maps
 * go into every environment as they are, so all environments from one factory share those
 * instances.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.PathBuildingGuide;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.SimplePathBuildingGuide;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.incremental.IIncrementalAnalysisEnvironment;
import com.ellelia.xtest.flowanalysis.incremental.IncrementalAnalysisManager;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelDescriptor;

public final class PathBuildingEnvironmentFactory
{
  private final IExceptionsFinder _exceptionsFinder;
  private final IMethodCallGraph _methodCallGraph;
  private final ITerminatorsMap _terminatorsMap;
  private final AbstractMethodMatcher<IModelDescriptor> _alwaysAnalyzeFunctionsMatcher;
  private final IGlobalsMap _globalsMap ;
  private final IFinalsMap _finalsMap;
  private final IHandlersMap _handlersMap;
  
  public PathBuildingEnvironmentFactory( IMethodCallGraph methodCallsMap,
                                         IExceptionsFinder exceptionsFinder, ITerminatorsMap terminatorsMap, 
                                         AbstractMethodMatcher<IModelDescriptor> alwaysAnalyzeFunctions, IGlobalsMap globalsMap,
                                         IFinalsMap finalsMap, IHandlersMap handlersMap  )
  {
    _methodCallGraph = methodCallsMap;
    _exceptionsFinder = exceptionsFinder;
    _terminatorsMap = terminatorsMap;
    _alwaysAnalyzeFunctionsMatcher = alwaysAnalyzeFunctions;
    _globalsMap = globalsMap;
    _finalsMap = finalsMap;
    _handlersMap = handlersMap;
  }
  
  /**
   * True selects PathBuildingGuide and false selects SimplePathBuildingGuide. Every call builds a
   * new environment object, even if the manager returns the same incremental environment.
   */
  public PathBuildingEnvironment getUniquePathBuildingEnvironment( boolean bSymbolicSimulationEnabled, IMethodInfoProvider methodInfoProvider  )
  {
    PathBuildingEnvironment out = null;
    IIncrementalAnalysisEnvironment envpb =
        IncrementalAnalysisManager.getInstance()
            .getIncrementalAnalysisEnvironment( _methodCallGraph, _terminatorsMap, _handlersMap, _exceptionsFinder );
    out = bSymbolicSimulationEnabled ?
          createSimulationPathBuildingEnvironment( methodInfoProvider, envpb ) :
          createSimplePathBuildingEnvironment( methodInfoProvider, envpb );
    return out;
  }
  
  private PathBuildingEnvironment createSimulationPathBuildingEnvironment( IMethodInfoProvider methodInfoProvider, IIncrementalAnalysisEnvironment envpb )
  {
    // The guide is built from the incremental environment's call graph, not from the factory's own
    // field. The initial call stack is null, so the resulting environment's getInitialCallStack
    // returns null.
    return new PathBuildingEnvironment( envpb, methodInfoProvider,
                                        new PathBuildingGuide( envpb.getMethodCallGraph() ), null, _terminatorsMap, 
                                        _alwaysAnalyzeFunctionsMatcher, _globalsMap, _finalsMap, _handlersMap );
  }
  
  private PathBuildingEnvironment createSimplePathBuildingEnvironment( IMethodInfoProvider methodInfoProvider, IIncrementalAnalysisEnvironment envpb )
  {
    // Differs from the simulation variant only in the guide class it constructs.
    return new PathBuildingEnvironment( envpb, methodInfoProvider,
                                        new SimplePathBuildingGuide( envpb.getMethodCallGraph() ), null, _terminatorsMap, 
                                        _alwaysAnalyzeFunctionsMatcher, _globalsMap, _finalsMap, _handlersMap );
  }
}
