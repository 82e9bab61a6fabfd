/*
 * Static helpers that judge whether a violation is infeasible, drop infeasible ones unless the
 * enforcer's preferences show infeasible paths, and turn kept violations into FAViolations.
 * getFAViolationWithValidation runs a validator, then the feasibility check, then getFAViolation,
 * which registers the result with the detailed-info dumper and sends presentation failures to
 * handlePresentationException.
 */
package com.ellelia.xtest.flowanalysis.ruleengine;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.flowanalysis.checker.DetailedViolationInfoDumper;
import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.checker.FlowAnalysisViolationBuilder;
import com.ellelia.xtest.flowanalysis.checker.internal.RuleEnforcerListener;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FALoggingOptions;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.NoPathCompletingValidator;
import com.ellelia.xtest.flowanalysis.rules.RuleCheckingContext;
import com.ellelia.xtest.flowanalysis.rules.backward.array.BoundsCheckingRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;
import com.ellelia.xtest.logging.api.ParasoftLevel;

import java.util.Arrays;

/**
 * Implements IViolation utility methods.
 * 
 */
public class UViolation {

  public static final IViolation[] EMPTY = new IViolation[0];

  private UViolation() {}

  /**
   * Returns if violation is infeasible.
   * @param violation analyzed IViolation
   * @return if violance is infeasible
   */
  public static boolean isInfeasible( IViolation violation ) {
    // Only a null validation string means feasible; any non-null value marks the violation
    // infeasible.
    return violation.getValidationString() != null;
  }

  /**
   * Handles presentation exception contains in given violation.
   *
   * @param violation violation in which exception occurred
   * @param e occurred exception
   */
  public static void handlePresentationException( IViolation violation, PresentationException e ) {
    if ( isInfeasible( violation ) ) {
      return; // do nothing, exception will be ignored
    }
    // Failures on bounds-checking enforcers are logged at DEBUG and all others at WARN.
    ParasoftLevel warnLevel = violation.getRuleEnforcer() instanceof BoundsCheckingRuleEnforcer
      ? ParasoftLevel.DEBUG
      : ParasoftLevel.WARN;
    ParasoftRuntimeException.handleException( Logger.INSTANCE, e, warnLevel );
  }

  public static FAViolation getFAViolationWithValidation( Violation violation, IRuleEnforcer enforcer ) {
    // The validator runs on a one-element list before the feasibility check, which reads the
    // violation's validation string.
    new NoPathCompletingValidator( enforcer, false ).validate( Arrays.asList( violation ) );
    if ( !checkInfeasibility( violation ) ) {
      if ( FALoggingOptions.INSTANCE.isDebugVerboseLogging() ) {
        Logger.INSTANCE.debug( UFormat.format( "Violation processing canceled due to infeasibility!\n{0}", violation ) );
      }
      return null;
    }

    FAViolation resultViolation = getFAViolation( violation );

    if ( resultViolation != null ) {
      RuleEnforcerListener.debugLogViolation( resultViolation, violation );
    }
    return resultViolation;
  }

  public static boolean checkInfeasibility ( IViolation originalViolation ) {
    IRuleEnforcer ruleEnforcer = originalViolation.getRuleEnforcer();
    RuleCheckingContext context = ruleEnforcer.getContext();

    // True keeps the violation: either preferences show infeasible paths or it is feasible; false
    // only for an infeasible violation with that preference off.
    return context.getPreferences().isShowInfeasiblePaths() || !isInfeasible( originalViolation );
  }

  public static FAViolation getFAViolation( IViolation violation ) {
    FAViolation resultViolation;
    try {
      resultViolation = FlowAnalysisViolationBuilder.createResultFAViolation( violation );
      // A null from the builder is passed on without registering anything with the dumper.
      if ( resultViolation == null ) {
        return null;
      }
    }
    catch ( PresentationException e ) {
      handlePresentationException( violation, e );
      return null;
    }

    DetailedViolationInfoDumper.getInstance().addViolation( violation, resultViolation );
    return resultViolation;
  }
}
