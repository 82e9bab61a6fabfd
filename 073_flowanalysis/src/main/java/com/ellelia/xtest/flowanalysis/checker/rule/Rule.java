package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.flowanalysis.rules.DuplicateHandler;
import com.ellelia.xtest.flowanalysis.rules.FAViolationsRuleEnforcerData;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerData;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the flow analysis rules. A rule is created (by reflection, from the implementation class
 * named in the rule description) with the id of the analyzer and its description; it creates the
 * enforcer checking it, configured with the parameters of the rule.
 */
public abstract class Rule implements IRuleDescriptor {

  /**
   * Name of the tracked set the tracked variables label belongs to by default.
   */
  protected static final String TRACKED_VARIABLES_KEY = "Tracked variables"; //$NON-NLS-1$

  private final String _sAnalyzerId;
  private final IRuleDescription _ruleDescription;
  /**
   * Unless a map is given to the constructor, this stays null until the first
   * getTrackedVariablesMessages call builds it.
   */
  private LinkedHashMap<String, String> _trackedVariablesMessages = null;

  protected Rule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    _sAnalyzerId = sAnalyzerId;
    _ruleDescription = ruleDescription;
  }

  /**
   * @param trackedVariablesMessages labels of the tracked variables shown in violation paths,
   *          keyed by the name of the tracked set
   */
  protected Rule( String sAnalyzerId, IRuleDescription ruleDescription,
                  LinkedHashMap<String, String> trackedVariablesMessages ) {
    this( sAnalyzerId, ruleDescription );
    // A null map here is built lazily, just as with the two-argument constructor.
    _trackedVariablesMessages = trackedVariablesMessages;
  }

  @Override
  public String getAnalyzerId() {
    return _sAnalyzerId;
  }

  @Override
  public IRuleDescription getRuleDescription() {
    return _ruleDescription;
  }

  /**
   * Creates the enforcer of the rule configured with the given parameters.
   */
  @Override
  public abstract IRuleEnforcer getEnforcer( ParameterizableMap params );

  /**
   * Creates the enforcer of the rule configured with the parameters of the rule.
   */
  public IRuleEnforcer getEnforcer() {
    // The parameters are rebuilt on every call, so each enforcer gets its own map.
    return getEnforcer( getRuleParametersMap() );
  }

  /**
   * @return the parameters of the rule: the default parameters of its description; subclasses add
   *         those read from the test configuration
   */
  protected ParameterizableMap getRuleParametersMap() {
    ParameterizableMap result = new ParameterizableMap();
    // A null description or null defaults give an empty map.
    Map<String, String> defaults = _ruleDescription != null ? _ruleDescription.getDefaultParameters() : null;
    if( defaults != null ) {
      for( Map.Entry<String, String> entry : defaults.entrySet() ) {
        result.setStringValue( entry.getKey(), entry.getValue() );
      }
    }
    return result;
  }

  @Override
  public abstract String[] getErrorMessagePatterns();

  @Override
  public String getDefaultCauseMessage() {
    return null;
  }

  @Override
  public String getDefaultPointMessage() {
    return null;
  }

  @Override
  public String getDefaultRuleAdditionalImportantPointMessage() {
    return null;
  }

  /**
   * @return the label of the values of the tracked variables, or <code>null</code>
   */
  protected String getTrackedVariablesMessage() {
    return null;
  }

  @Override
  public LinkedHashMap<String, String> getTrackedVariablesMessages() {
    // The map is built once, so getTrackedVariablesMessage is read only on the first call. When it
    // returns null, the map stays empty.
    if( _trackedVariablesMessages == null ) {
      _trackedVariablesMessages = new LinkedHashMap<String, String>();
      String sMessage = getTrackedVariablesMessage();
      if( sMessage != null ) {
        _trackedVariablesMessages.put( TRACKED_VARIABLES_KEY, sMessage );
      }
    }
    return _trackedVariablesMessages;
  }

  /**
   * Violations are validated by default: their paths are completed before being reported.
   */
  @Override
  public boolean usesViolationValidation() {
    return true;
  }

  @Override
  public IMethodInfoProvider getMethodInfoProvider() {
    return Configuration.getScopedMethodInfoProvider();
  }

  @Override
  public int getPassNumber() {
    // By default a rule runs in pass 0.
    return 0;
  }

  @Override
  public List<IRuleEnforcer> getSubEnforcers( IRuleEnforcer mainEnforcer ) {
    return Collections.emptyList();
  }

  /**
   * By default the violations of the rule are collected and their duplicates (same point and
   * message) removed after the analysis.
   */
  @Override
  public RuleEnforcerData<?> createNewRuleData() {
    // Each call creates new data holding a new post-processor.
    return new FAViolationsRuleEnforcerData( getRulePostProcessor() );
  }

  /**
   * By default the violations of the rule are filtered by {@link #removeDuplicates(List)}.
   */
  @Override
  public IRulePostProcessor getRulePostProcessor() {
    // The handler calls removeDuplicates on this rule, so a subclass overriding removeDuplicates
    // changes the filtering without replacing the post-processor.
    return new DuplicateHandler() {
      private static final long serialVersionUID = 1L;

      @Override
      public List<FAViolation> handleDuplicatesImpl( List<FAViolation> violations ) {
        return removeDuplicates( violations );
      }
    };
  }

  /**
   * @return the violations to report: one for each point and message
   */
  public List<FAViolation> removeDuplicates( List<FAViolation> violations ) {
    return DuplicateHandler.POINT_MESSAGE.handleDuplicatesImpl( violations );
  }

  @Override
  public int getDecriptorOrdinalNumber() {
    return 0;
  }

  @Override
  public String toString() {
    // When there is no description, the class name is shown.
    return _ruleDescription != null ? _ruleDescription.getRuleId() : getClass().getSimpleName();
  }
}
