package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract class providing basics for composite rules supporting sub rules which should be enforced when violation detected by the main
 * rule enforcer.
 */
public abstract class CompositeRule extends Rule
{
  /**
   * Main enforcer to its sub-enforcers; a concurrent map so it can be read from several threads.
   */
  private Map<IRuleEnforcer, List<IRuleEnforcer>> _subEnforcers = null;

  /**
   * Constructor - initializing basic class fields.
   */
  protected CompositeRule( String sAnalyzerId, IRuleDescription ruleDescription )
  {
    super( sAnalyzerId, ruleDescription );
    _subEnforcers = new ConcurrentHashMap<IRuleEnforcer, List<IRuleEnforcer>>();
  }

  @Override
  public boolean usesViolationValidation()
  {
    // Composite rules do not take part in violation validation.
    return false;
  }

  /**
   * Returns map of all sub-enforcers, related to main one.
   */
  public Map<IRuleEnforcer, List<IRuleEnforcer>> getSubEnforcers()
  {
    return _subEnforcers;
  }

  @Override
  public List<IRuleEnforcer> getSubEnforcers( IRuleEnforcer mainEnforcer )
  {
    List<IRuleEnforcer> enforcers = _subEnforcers.get( mainEnforcer );
    // An unregistered main enforcer yields an empty list, never null.
    return enforcers == null ? Collections.EMPTY_LIST : enforcers;
  }

  /**
   * Activates all sub-rules which are attached to given main rule enforcer within the same simulation context while simulation of event.
   * This allows to prepare additional {@link SimulationBasedRuleEnforcer.RuleState} objects and {@link ViolationDetector} objects which
   * should be simulated on given path in the same simulation context with provided main state and main detector simulate event.
   */
  public final void activateViolationSearch( IRuleEnforcer mainEnforcer,
                                             SimulationBasedRuleEnforcer.RuleState mainState,
                                             ISimulationContext simulationContext,
                                             EnteringMethodExtension enteringMethodExtension )
  {
    List<IRuleEnforcer> subEnforcers = _subEnforcers.get( mainEnforcer );
    // Without sub-enforcers the path's context and state are left unchanged.
    if( ((subEnforcers == null) || (subEnforcers.size() == 0)) ) {
      return;
    }

    for( IRuleEnforcer subEnforcer : subEnforcers ) {
      SimulationBasedRuleEnforcer se = (SimulationBasedRuleEnforcer)subEnforcer;
      // Each sub-rule gets a fresh state on the main path, so it sees the same simulation as the
      // main rule.
      SimulationBasedRuleEnforcer.RuleState subState = se.createRuleState( mainState.getPath() );
      ViolationDetector vd = se.createViolationDetector( subState );
      vd.setEnteringMethodExtension( enteringMethodExtension );
      subState.setCurrentListener( vd );

      simulationContext.addListener( vd );

      // Sub-enforcers never exit the method and analyse all methods while attached to the main
      // simulation.
      subEnforcer.getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.DONT_EXIT );
      subEnforcer.getPathBuildingEnvironment().setMethodAnalysisGuide( IMethodAnalysisGuide.ALL_METHODS );
    }
    // Binds the shared context and main state to the path after all listeners are added.
    mainState.getPath().setSimulationContext( simulationContext );
    mainState.getPath().setState( mainState );
  }

  @Override
  public IRulePostProcessor getRulePostProcessor()
  {
    return DuplicateHandler.POINT;
  }

}
