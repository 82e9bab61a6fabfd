/*
 * Checked exception declared by ISuppressionsService.getSuppression and
 * ICommentSuppressionsComputer.getSuppressions when suppressions cannot be loaded.
 */
package com.ellelia.xtest.results.api.suppressions;

/**
 * Basic class for suppression-related exceptions.
 */
public class SuppressionsException extends Exception {

  private static final long serialVersionUID = -8316342807312156211L;

  public SuppressionsException( String sMessage ) {
    super( sMessage );
  }

  /**
   * Message defaults to the cause's toString, or null when the cause is null.
   */
  public SuppressionsException( Throwable cause ) {
    super( cause );
  }

}
