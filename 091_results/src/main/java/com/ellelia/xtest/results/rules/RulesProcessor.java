/*
 * Copies rule metadata from IRulesService onto rule violations. process looks up each violation's
 * rule and stores its severity, category id, header and scope name as string attributes on the
 * violation. adapt builds RuleAttributes for a rule violation through ViolationRuleUtil. Only
 * IRuleViolation results require post-processing, and progress for this processor is never
 * displayed.
 */
package com.ellelia.xtest.results.rules;

import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.configuration.api.rules.RuleScope;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.attributes.IRuleAttributes;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.List;

public class RulesProcessor extends AbstractRulesProcessor {

  public String getName() {
    return Messages.RULES_PROCESOR_NAME;
  }

  ////////////////////////////////////////////////////////////////////////////
  // protected
  ////////////////////////////////////////////////////////////////////////////

  protected boolean isPostProcessRequired( IResult result ) {
    return result instanceof IRuleViolation;
  }

  /**
   * Violations are changed in place and the same list is returned. Without the rules service, the
   * list comes back untouched and a warning is logged.
   */
  protected List<IResult> process( List<IResult> source, IResultsServiceContext context ) {
    IRulesService rulesService = ServiceUtil.getService( IRulesService.class, context );
    if( rulesService == null ) {
      Logger.getLogger().warn( "IRulesService not available in RulesProcessor" );
      return source;
    }

    for( IResult result: source ) {
      if( result instanceof IRuleViolation ) {
        IRuleViolation violation = (IRuleViolation)result;
        process( violation, rulesService );
      }
    }

    return source;
  }

  public IRuleAttributes adapt( IAttributedResult result ) {

    // The meter is stopped in finally, so the early null returns are timed too.
    PerformanceMeter meter = getProfileMeter( "adapt" );
    meter.start();
    try {
      // Non-violations, and violations whose rule category can't be resolved, get null instead of
      // attributes. The second case is also logged.
      if( ! (result instanceof IRuleViolation) ) {
        return null;
      }

      IRuleViolation violation = (IRuleViolation)result;
      String sRuleCategory = ViolationRuleUtil.getRuleCategory( violation );
      if( sRuleCategory == null ) {
        Logger.getLogger().warn( "RulesProcessor got null rule category for id:" + violation.getRuleId() );
        return null;
      }
      int severity = ViolationRuleUtil.getSeverity( violation );
      String sRuleHeader = ViolationRuleUtil.getRuleTitle( violation );
      RuleScope ruleScope = ViolationRuleUtil.getRuleScope( violation );
      return new RuleAttributes( severity, sRuleCategory, sRuleHeader, ruleScope );
    } finally {
      meter.stop();
    }
  }

  protected ProgressDisplayHints getProgressDisplayHints() {
    return ProgressDisplayHints.doNotShowAtAll();
  }

  ////////////////////////////////////////////////////////////////////////////
  // privates
  ////////////////////////////////////////////////////////////////////////////

  private static void process( IRuleViolation violation, IRulesService rulesService ) {
    String sRuleId = violation.getRuleId();
    IRuleDescription ruleDesc = rulesService.getRule( sRuleId );
    if( ruleDesc == null ) {
      Logger.getLogger().warn( "RulesProcessor got null rule for id:" + sRuleId );
      return;
    }

    int severity = ruleDesc.getSeverity();
    String sCategory = ruleDesc.getCategoryId();
    String sHeader = ruleDesc.getHeader();
    // Scope is stored by its enum constant name.
    String sScope = ruleDesc.getScope().name();

    // Severity is stored as a decimal string, because attributes hold strings.
    violation.addAttribute( "severity", Integer.toString( severity ) );
    violation.addAttribute( "rule.category", sCategory );
    violation.addAttribute( "rule.header", sHeader );
    violation.addAttribute( "rule.scope", sScope );
  }
}
