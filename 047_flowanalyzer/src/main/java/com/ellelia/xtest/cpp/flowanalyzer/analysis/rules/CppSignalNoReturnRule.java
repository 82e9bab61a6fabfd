/*
 * Defines the rule that signal handlers registered for certain signal numbers must not return to
 * their caller. getEnforcer builds a CppSignalNoReturnRuleEnforcer for "signal" handlers and
 * passes it the set of signal numbers parsed from the sigreturnSignalHandlers parameter.
 * getRuleParametersMap adds that parameter from the test configuration on top of the inherited
 * map, and the parser reads it through that override.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.rule.AbstractHandlerRule;
import com.ellelia.xtest.flowanalysis.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.HashSet;
import java.util.Set;

public class CppSignalNoReturnRule extends AbstractHandlerRule {

  public static final String NORETURN_SIGNAL_HANDLERS_PARAM = "sigreturnSignalHandlers";

  public CppSignalNoReturnRule( String sAnalyzerId,
                                IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap userParameters ) {
    // The signal set is parsed again on every call, so each enforcer reflects the current
    // parameter value.
    return new CppSignalNoReturnRuleEnforcer( userParameters,
                                              this,
                                              "signal",
                                              Messages.SIGNAL_HANDLER_NAME,
                                              getNoReturnSignalValues() );
  }

  @Override
  public String getDefaultCauseMessage() {
    return UFormat.format( Messages.CAUSE_MESSAGE_HANDLER, Messages.SIGNAL_HANDLER_NAME );
  }

  private Set<Integer> getNoReturnSignalValues() {
    Set<Integer> noReturnSignalValues = new HashSet<Integer>();
    // Goes through the override below, so a test-configuration value is visible here.
    String sNoreturnSignalHandlers = getRuleParametersMap().getStringValue( NORETURN_SIGNAL_HANDLERS_PARAM );

    // No trimming is done: "2,15" gives {2, 15}, but in "2, 15" the entry " 15" fails to parse and
    // is only logged. An empty string yields one empty entry, which is logged, leaving an empty
    // set.
    String[] aNoreturnSignalHandlers = sNoreturnSignalHandlers.split( "," );
    for( String sNoreturnSignalHandler : aNoreturnSignalHandlers ) {
      try {
        noReturnSignalValues.add( Integer.parseInt( sNoreturnSignalHandler ) );
      } catch( NumberFormatException nfe ) {
        // Invalid entries are skipped, so the rule continues with the numbers that parsed.
        Logger.getLogger().error( "Invalid signal set: " + sNoreturnSignalHandler );
      }
    }
    return noReturnSignalValues;
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    ParameterizableMap map = super.getRuleParametersMap();
    // Merges the no-return parameter from the test configuration into the inherited map before it
    // is returned.
    RuleTestConfigParamsReader.addParamFromTestConfig( this, map, NORETURN_SIGNAL_HANDLERS_PARAM );
    return map;
  }
}
