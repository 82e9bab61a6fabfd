package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;

/**
 * Class holding methods related to legacy {@code IResult}/{@code IRuleViolation} support in new {@code IViolation}.
 * 
 */
public final class LegacyResultUtil {

  private LegacyResultUtil() {};
  
  /**
   * Returns the element descriptors directly attached to a legacy violation, or an empty array
   * for any other violation.
   */
  public static ILegacyViolationElementDescriptor[] getElementDescriptors( IViolation violation ) {
    if( violation instanceof ILegacyViolation ) {
      return ((ILegacyViolation)violation).getElementDescriptors();
    } else {
      return ILegacyViolationElementDescriptor.EMPTY_DESCRIPTORS;
    }
  }
  
  /**
   * Order matters here. A violation that is both a rule and an execution violation gets the
   * standards id, and IInsureViolation maps there because it extends IRuleViolation.
   */
  public static String getOwnerId(IViolation violation) {
    if( violation instanceof IRuleViolation ) {
      return "com.ellelia.xtest.checkers.api.standards";
    } else if( violation instanceof IBaseExecutionViolation ) {
      return "com.ellelia.xtest.checkers.api.execution";
    } else if( violation instanceof ICodeReviewViolation ) {
      return "com.ellelia.xtest.checkers.api.codereview";
    } else {
      // Unknown types are logged and still get the standards id, never null.
      Logger.getLogger().error( "Unrecognized type of violation received. Failed to determine owner id." );
      return "com.ellelia.xtest.checkers.api.standards";
    }
  }
}
