/*
 * Helpers for suppressions: finding the result post-processor registered with the id
 * "SuppressionsProcessor", and telling whether a violation carries a suppression type.
 */
package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.List;

public final class SuppressionsUtil {

  private SuppressionsUtil() {}
  
  public static IResultPostProcessorService getSuppressionsProcessor() {
    String sFilter = ServiceUtil.createPropertyFilter( "post.processor.id",
      "SuppressionsProcessor" );
    List<IResultPostProcessorService> processors = ServiceUtil.getServices( IResultPostProcessorService.class, sFilter );
    // Returns null both when no processor matches and when more than one does.
    if( processors.size() == 1 ) {
      return processors.get(0);
    }
    return null;
  }

  /**
   * @return true if given violation is suppressed
   */
  public static boolean isSuppressed( IViolation violation ) {
    String sSuppressionType = violation.getAttribute( "suppr.type" );
    // Any non-null value, even an empty string, counts as suppressed.
    if ( sSuppressionType != null ) {
      return true;
    }

    return false;
  }

}
