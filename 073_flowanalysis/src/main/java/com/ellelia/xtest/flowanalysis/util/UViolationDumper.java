package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;
import com.ellelia.xtest.results.api.IFlowAnalysisViolation;
import com.ellelia.xtest.results.api.IRuleViolation;

/**
 * Text forms of result violations.
 */
public final class UViolationDumper {

  private UViolationDumper() {}

  /**
   * @return text equal for violations that are duplicates: rule, location, message and, for flow
   *         analysis violations, the locations of the path elements
   */
  public static String getDumpForDuplicates( IRuleViolation violation ) {
    StringBuilder sb = new StringBuilder();
    // Fields are separated by '|', and null parts appear as "null".
    sb.append( violation.getRuleId() ).append( '|' ).append( violation.getResultLocation() ).append( '|' )
      .append( violation.getMessage() );
    if( violation instanceof IFlowAnalysisViolation ) {
      IFlowAnalysisViolation faViolation = (IFlowAnalysisViolation)violation;
      sb.append( '|' ).append( faViolation.getCauseLocation() );
      appendPath( sb, faViolation.getPathElements() );
    }
    return sb.toString();
  }

  /**
   * Children are nested inside their parent's parentheses, so the same locations in another tree
   * shape give other text: "(a(b))" versus "(a)(b)".
   */
  private static void appendPath( StringBuilder sb, IFlowAnalysisPathElement[] elements ) {
    if( elements == null ) {
      return;
    }
    for( IFlowAnalysisPathElement element : elements ) {
      sb.append( '(' ).append( element.getLocation() );
      appendPath( sb, element.getChildren() );
      sb.append( ')' );
    }
  }
}
