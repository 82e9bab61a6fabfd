/*
 * Copies rule metadata onto rule violations and builds rule attributes for them. process(List)
 * looks up each rule violation's description in the IRulesService and stores its severity,
 * category, header and scope as string attributes on the violation itself, returning the same
 * list. adapt builds a RuleAttributes from the values ViolationRuleUtil gives for a violation.
 * Only rule violations are marked for post-processing, and progress is never displayed.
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

  @Override
  protected boolean isPostProcessRequired( IResult result ) {
    return result instanceof IRuleViolation;
  }

  @Override
  protected List<IResult> process( List<IResult> source, IResultsServiceContext context ) {
    final IRulesService rulesService = ServiceUtil.getService( IRulesService.class, context );
    if( rulesService == null ) {
      Logger.getLogger().warn( "IRulesService not available in RulesProcessor" );
      return source;
    }

    for( IResult result : source ) {
      if( result instanceof IRuleViolation ) {
        final IRuleViolation violation = (IRuleViolation) result;
        process( violation, rulesService );
      }
    }

    return source;
  }

  /**
   * Returns null for non-rule results and when no category is found, without building partial
   * attributes; the meter is stopped in a finally block so it stops on every exit.
   */
  public IRuleAttributes adapt( IAttributedResult result ) {
    final PerformanceMeter meter = getProfileMeter( "adapt" );
    meter.start();
    try {
      if( !( result instanceof IRuleViolation ) ) {
        return null;
      }
      final IRuleViolation violation = (IRuleViolation)result;
      final String sRuleCategory = ViolationRuleUtil.getRuleCategory( violation );
      if( sRuleCategory == null ) {
        Logger.getLogger().warn( "RulesProcessor got null rule category for id:" + violation.getRuleId() );
        return null;
      }

      final int severity = ViolationRuleUtil.getSeverity( violation );
      final String sRuleHeader = ViolationRuleUtil.getRuleTitle( violation );
      final RuleScope ruleScope = ViolationRuleUtil.getRuleScope( violation );
      return new RuleAttributes( severity, sRuleCategory, sRuleHeader, ruleScope );
    }
    finally {
      meter.stop();
    }
  }

  @Override
  protected ProgressDisplayHints getProgressDisplayHints() {
    return ProgressDisplayHints.doNotShowAtAll();
  }

  /**
   * A violation whose rule ID the service does not know gets no attributes, only a warning. The
   * scope is stored as its enum constant name and the severity as a decimal string.
   */
  private static void process( final IRuleViolation violation, final IRulesService rulesService ) {
    final String sRuleId = violation.getRuleId();

    final IRuleDescription ruleDesc = rulesService.getRule( sRuleId );
    if( ruleDesc == null ) {
      Logger.getLogger().warn( "RulesProcessor got null rule for id:" + sRuleId );
      return;
    }

    final int severity = ruleDesc.getSeverity();
    final String sCategory = ruleDesc.getCategoryId();
    final String sHeader = ruleDesc.getHeader();
    final String sScope = ruleDesc.getScope().name();

    violation.addAttribute( "severity", Integer.toString( severity ) );
    violation.addAttribute( "rule.category", sCategory );
    violation.addAttribute( "rule.header", sHeader );
    violation.addAttribute( "rule.scope", sScope );
  }

}
