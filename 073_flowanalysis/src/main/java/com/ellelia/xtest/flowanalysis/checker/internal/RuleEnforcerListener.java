package com.ellelia.xtest.flowanalysis.checker.internal;

import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FALoggingOptions;
import com.ellelia.xtest.flowanalysis.ruleengine.AbstractRuleListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.UViolation;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerData;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerDataPack;
import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Collects what the rule enforcers of one graph find into the rule data of the graph: the reported
 * violations are turned into {@link FAViolation}s.
 */
public class RuleEnforcerListener extends AbstractRuleListener {

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( RuleEnforcerListener.class );

  private final RuleEnforcerDataPack _dataPack;

  public RuleEnforcerListener( RuleEnforcerDataPack dataPack ) {
    _dataPack = dataPack;
  }

  /**
   * Infeasible violations are dropped unless infeasible paths are shown.
   */
  @Override
  public void violationFound( IViolation violation ) {
    // The infeasibility check comes first, so no FAViolation is built for a violation that is
    // dropped.
    if( !UViolation.checkInfeasibility( violation ) ) {
      return;
    }
    FAViolation faViolation = UViolation.getFAViolation( violation );
    // A violation that cannot be turned into an FAViolation is skipped without logging.
    if( faViolation == null ) {
      return;
    }
    debugLogViolation( faViolation, violation );
    // The result is filed under the rule id from the descriptor of the reporting enforcer.
    ruleEnforcerDataFound( violation.getRuleEnforcer().getDescriptor().getRuleDescription().getRuleId(), faViolation );
  }

  @Override
  @SuppressWarnings( { "rawtypes", "unchecked" } )
  public void ruleEnforcerDataFound( String sRuleId, Object data ) {
    RuleEnforcerData ruleData = _dataPack.getRuleEnforcerData( sRuleId );
    // Data for a rule with no entry in the pack is dropped after a warning, and no exception is
    // thrown.
    if( ruleData == null ) {
      _LOGGER.warn( "No rule data for rule " + sRuleId ); //$NON-NLS-1$
      return;
    }
    // The data is passed raw, so its type is not checked at this point.
    ruleData.processData( data );
  }

  /**
   * Logs the found violation when verbose debug logging is on.
   */
  public static void debugLogViolation( FAViolation resultViolation, IViolation violation ) {
    // The flag is checked first, so nothing is formatted when verbose logging is off.
    if( FALoggingOptions.INSTANCE.isDebugVerboseLogging() ) {
      _LOGGER.debug( UFormat.format( "Violation found: {0}\n{1}", resultViolation, violation ) ); //$NON-NLS-1$
    }
  }
}
