package com.ellelia.xtest.results.api;

/**
 * A violation whose message can be changed after it was created.
 */
public interface IModifiableViolation extends IViolation {

  /**
   * Replaces the message of this violation.
   * 
   * @param sMessage the new message
   */
  public void setMessage( String sMessage );

}
