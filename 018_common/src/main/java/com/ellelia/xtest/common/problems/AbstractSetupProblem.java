package com.ellelia.xtest.common.problems;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.results.api.ISetupResult;

/**
 * Simple implementation of setup problem.
 */
public abstract class AbstractSetupProblem implements ISetupResult {
  private String  _sType    = null;
  private int     _severity;
  private String  _sMessage = null;

  /**
   * Constructor.
   *
   * @param sType Type of setup problem used for grouping problems (e.g. license, configuration,
   *          connection, etc.)
   * @param sMessage setup problem message
   * @param severity setup severity treated like a result severity
   */
  protected AbstractSetupProblem( String sType, String sMessage, int severity ) {
    _sType = sType;
    _sMessage = sMessage;
    _severity = severity;
  }

  /**
   * {@inheritDoc}
   */
  public String getType() {
    return _sType;
  }

  /**
   * {@inheritDoc}
   */
  public String getMessage() {
    return _sMessage;
  }

  /**
   * {@inheritDoc}
   */
  public int getSeverity() {
    return _severity;
  }

  /**
   * Lets merging subclasses raise severity after construction.
   */
  protected void setSeverity( int severity ) {
    _severity = severity;
  }

  /**
   * Checks if first argument has a higher severity than the second one.
   *
   * @param severity the first severity to compare
   * @param toCompare the second severity to compare
   * @return <code>true</code> if the <code>severity</code> is higher, <code>false</code> otherwise
   */
  public static boolean isHigherSeverity( int severity, int toCompare ) {
    // Larger numbers mean higher severity; equal values count as not higher.
    return severity > toCompare;
  }

  /**
   * The smart toString() implementation showing results of getters.
   */
  public String toString() {
    StringBuilder sbText = new StringBuilder();
    sbText.append( "Type: " ).append( getType() );
    sbText.append( IStringConstants.LINE_SEPARATOR );
    sbText.append( "Message: " ).append( getMessage() );
    sbText.append( IStringConstants.LINE_SEPARATOR );
    sbText.append( "Severity: " ).append( getSeverity() );
    sbText.append( IStringConstants.LINE_SEPARATOR );
    sbText.append( "ErrorList: " );
    sbText.append( IStringConstants.LINE_SEPARATOR );
    // Each error goes on its own line with a three-space indent; getErrors() comes from the
    // subclass.
    for( String sError : getErrors() ) {
      sbText.append( "   " ).append( sError );
      sbText.append( IStringConstants.LINE_SEPARATOR );
    }
    return sbText.toString();
  }

  /**
   * Returns key of setup problem object.
   *
   * @param result setup result
   * @return setup problem key
   */
  public static String getSetupProblemKey( ISetupResult result ) {
    // The key joins type and message with "::"; a null type becomes the text "null" via
    // String.valueOf, and a null message is appended as "null" too. Problems with equal keys are
    // merged by the collector.
    return new StringBuilder( String.valueOf( result.getType() ) ).append( "::" ) //$NON-NLS-1$
      .append( result.getMessage() )
      .toString();
  }

}
