/*
 * Holds a rule enforcing context and two enforcer arrays, and prepares every enforcer for path
 * analysis. initEnforcers builds one forward and one backward path builder factory from the
 * context, then walks the additional enforcers followed by the main ones. For each enforcer it
 * asks the context's environment factory for an environment keyed by whether the enforcer is
 * simulation based and by its method info provider, and calls initialize with the rule context,
 * that environment, both factories and the runner factory. Subclasses can swap either array
 * through the protected setters, which take effect only if called before initEnforcers.
 */
package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RuleEnforcerRetriever implements RuleRunnerBuilder.IRuleEnforcerRetriever {

  private final RuleEnforcingContext _context;
  
  /**
   * Read through getRuleEnforcers in initEnforcers, so a subclass overriding the getter changes
   * which enforcers get initialized.
   */
  private IRuleEnforcer[] _ruleEnforcers;
  
  private IRuleEnforcer[] _additionalRuleEnforcers;
  
  /**
   * Starts with no additional enforcers; only the protected setter changes that.
   */
  public RuleEnforcerRetriever( RuleEnforcingContext context, IRuleEnforcer[] ruleEnforcers ) {
    _context = context;
    _ruleEnforcers = ruleEnforcers;    
    _additionalRuleEnforcers = IRuleEnforcer.EMPTY;
  }
  
  /**
   * Starts with both arrays empty, for subclasses that fill them later through the setters.
   */
  protected RuleEnforcerRetriever( RuleEnforcingContext context ) {
    this( context, IRuleEnforcer.EMPTY );
  }

  @Override
  public final RuleEnforcingContext getContext() {
    return _context;
  }
  
  @Override
  public IRuleEnforcer[] getRuleEnforcers() {
    return _ruleEnforcers;
  }

  @Override
  public IRuleEnforcer[] getAdditionalRuleEnforcers() {
    return _additionalRuleEnforcers;
  }
  
  @Override
  public void initEnforcers() {
    // One factory pair is shared by every enforcer in this call; each call builds a new pair.
    final IPathBuilderFactory forwardPathFactory =  _context.createForwardPathFactory();
    final IPathBuilderFactory backwardPathFactory = _context.createBackwardPathFactory();
    // Copied into an ArrayList because Arrays.asList is fixed-size and addAll on it would throw;
    // additional enforcers come first, so they are initialized before the main ones.
    final List<IRuleEnforcer> enforcers = new ArrayList<>( Arrays.asList( getAdditionalRuleEnforcers() ) );
    enforcers.addAll( Arrays.asList( getRuleEnforcers() ) );
    for( IRuleEnforcer ruleEnforcer : enforcers ) {
      final boolean simulationBasedRule = ( ruleEnforcer instanceof SimulationBasedRuleEnforcer );
      // The environment is chosen per enforcer from the simulation-based flag and its method info
      // provider.
      final PathBuildingEnvironment environment = _context.getPathBuildingEnvironmentFactory()
                                                          .getUniquePathBuildingEnvironment( simulationBasedRule, 
                                                                                             ruleEnforcer.getMethodInfoProvider() );
      ruleEnforcer.initialize( _context.getRuleContext(), environment, forwardPathFactory, backwardPathFactory, _context.getRunnerFactory() );
    }
  }
  
  protected final void setRuleEnforcers( IRuleEnforcer[] ruleEnforcers ) {
    _ruleEnforcers = ruleEnforcers;
  }
  
  protected final void setAdditionalRuleEnforcers( IRuleEnforcer[] ruleEnforcers ) {
    _additionalRuleEnforcers = ruleEnforcers;
  }
}
