package com.ellelia.xtest.results.xapi;

import com.ellelia.xtest.results.api.IDupCodeViolation;
import com.ellelia.xtest.results.api.IExecutionViolation;
import com.ellelia.xtest.results.api.IFlowAnalysisViolation;
import com.ellelia.xtest.results.api.IFunctionalTestViolation;
import com.ellelia.xtest.results.api.IMetricsViolation;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IReviewViolation;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.results.api.IUnitTestViolation;

/**
 * Result helpers.
 */
public final class ResultsUtil {

  private ResultsUtil() {}

  /**
   * Returns the id under which the storage of the result is registered: the id the legacy result
   * declares, otherwise the id of the most specific result type it implements (see
   * {@link IResultsConstants}).
   */
  public static String getResultId( IResult result ) {
    // Legacy results name their own id, so this check must come before the type checks.
    if( result instanceof ILegacyResult ) {
      return ((ILegacyResult)result).getResultId();
    }
    // Order matters: a result that implements several of these interfaces gets the id of the first
    // match. More specific types must therefore stay above IRuleViolation.
    if( result instanceof IUnitTestViolation ) {
      return IResultsConstants.UNIT_TEST_VIOLATION_ID;
    }
    if( result instanceof IFunctionalTestViolation ) {
      return IResultsConstants.FUNCTIONAL_VIOLATION_ID;
    }
    if( result instanceof IExecutionViolation ) {
      return IResultsConstants.EXECUTION_VIOLATION_ID;
    }
    if( result instanceof IReviewViolation ) {
      return IResultsConstants.REVIEW_VIOLATION_ID;
    }
    if( result instanceof IFlowAnalysisViolation ) {
      return IResultsConstants.FLOW_ANALYSIS_RESULT_ID;
    }
    if( result instanceof IDupCodeViolation ) {
      return IResultsConstants.DUPCODE_RESULT_ID;
    }
    if( result instanceof IMetricsViolation ) {
      return IResultsConstants.METRICS_VIOLATION_ID;
    }
    if( result instanceof IRuleViolation ) {
      return IResultsConstants.CODING_STANDARDS_RESULT_ID;
    }
    if( result instanceof ISetupResult ) {
      return IResultsConstants.SETUP_RESULT_ID;
    }
    // Other result types fall back to their simple class name, so renaming such a class changes
    // the id its storage is registered under.
    return result.getClass().getSimpleName();
  }

}
