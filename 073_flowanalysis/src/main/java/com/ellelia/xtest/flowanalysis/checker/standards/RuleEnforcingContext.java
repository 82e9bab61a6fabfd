/*
 * Groups what enforcer setup needs: the rule checking context, the runner factory, the path
 * environment factory, the listener factory, a progress monitor and preferences. All are fixed at
 * construction and returned as given by the getters. Each create call builds a new forward or
 * backward path builder factory from the listener factory, progress monitor and preferences, plus
 * a new path length validator.
 */
package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.IPathLengthValidator;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironmentFactory;
import com.ellelia.xtest.flowanalysis.analyser.PathLengthValidator;
import com.ellelia.xtest.flowanalysis.checker.BackwardPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.checker.ForwardPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.checker.IListenersFactory;
import com.ellelia.xtest.flowanalysis.configuration.preferences.IFAPreferences;
import com.ellelia.xtest.flowanalysis.rules.IRuleRunnerFactory;
import com.ellelia.xtest.flowanalysis.rules.RuleCheckingContext;

public final class RuleEnforcingContext {

  private final RuleCheckingContext _ruleContext;
  
  private final IRuleRunnerFactory _runnerFactory;
  
  private final PathBuildingEnvironmentFactory _pathEnvFactory;

  private final IListenersFactory _listenersFactory;
  
  private final IProgressMonitor _progressMonitor;
  
  private final IFAPreferences _faProperties;
  
  /**
   * The runner factory arrives under the parameter name ruleEnforcerRunner and is stored as
   * _runnerFactory.
   */
  public RuleEnforcingContext( RuleCheckingContext ruleCheckingContext,
                                                    IRuleRunnerFactory ruleEnforcerRunner,
                                                    PathBuildingEnvironmentFactory pathBuildingEnvironmentFactory,
                                                    IListenersFactory listenersFactory,
                                                    IProgressMonitor progressMonitor,
                                                    IFAPreferences faProperties ) {
    _ruleContext = ruleCheckingContext;
    _runnerFactory = ruleEnforcerRunner;
    _pathEnvFactory = pathBuildingEnvironmentFactory;
    _listenersFactory = listenersFactory;
    _progressMonitor = progressMonitor;
    _faProperties = faProperties;
  }

  public RuleCheckingContext getRuleContext() {
    return _ruleContext;
  }
  
  public PathBuildingEnvironmentFactory getPathBuildingEnvironmentFactory() {
    return _pathEnvFactory;
  }
  
  public IRuleRunnerFactory getRunnerFactory() {
    return _runnerFactory;
  }
  
  public final IFAPreferences getPreferences() {
    return _faProperties;
  }
  
  public IPathBuilderFactory createBackwardPathFactory() {
    // A new factory on each call, so callers that need one shared factory must keep the instance
    // they got.
    return new BackwardPathBuilderFactory( _listenersFactory, _progressMonitor, _faProperties,  createPathLengthValidator() );
  }
  
  public IPathBuilderFactory createForwardPathFactory() {
    return new ForwardPathBuilderFactory( _listenersFactory, _progressMonitor, _faProperties, createPathLengthValidator() );
  }

  private IPathLengthValidator createPathLengthValidator() {
    // The maximum path length is read from preferences on each call, so a factory created later
    // sees the value current at that time.
    return new PathLengthValidator( _faProperties.getMaxPathLength() );
  }
}
