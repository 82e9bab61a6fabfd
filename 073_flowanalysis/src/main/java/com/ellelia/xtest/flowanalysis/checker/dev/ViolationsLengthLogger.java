package com.ellelia.xtest.flowanalysis.checker.dev;

import com.ellelia.xtest.flowanalysis.checker.FAViolation;

import java.util.List;
import java.util.Map;

/**
 * Logs, per rule, how many violations were found and the lengths of their paths.
 */
public final class ViolationsLengthLogger {

  private ViolationsLengthLogger() {}

  /**
   * Writes one info line per rule, for example "R: 2 violation(s), lengths: 3 0". Each length is
   * the number of element descriptors, and 0 when a violation has none.
   */
  public static void writeViolationsLength( Map<String, List<FAViolation>> violations ) {
    for( Map.Entry<String, List<FAViolation>> entry : violations.entrySet() ) {
      StringBuilder sb = new StringBuilder();
      sb.append( entry.getKey() ).append( ": " ).append( entry.getValue().size() ).append( " violation(s), lengths:" ); //$NON-NLS-1$ //$NON-NLS-2$
      for( FAViolation violation : entry.getValue() ) {
        sb.append( ' ' ).append( violation.getElementDescriptors() == null ? 0 : violation.getElementDescriptors().length );
      }
      Logger.INSTANCE.info( sb.toString() );
    }
  }
}
