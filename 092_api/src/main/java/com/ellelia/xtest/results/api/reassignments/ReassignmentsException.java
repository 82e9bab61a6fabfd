/*
 * Checked exception that IReassignmentsService.getReassignment declares when a violation's
 * reassignment cannot be loaded.
 */
package com.ellelia.xtest.results.api.reassignments;

/**
 * Basic class for reassignment-related exceptions.
 */
public class ReassignmentsException extends Exception {

  private static final long serialVersionUID = 1L;

  public ReassignmentsException( String sMessage ) {
    super( sMessage );
  }

  /**
   * Message defaults to the cause's toString, or null for a null cause.
   */
  public ReassignmentsException( Throwable cause ) {
    super( cause );
  }
}
