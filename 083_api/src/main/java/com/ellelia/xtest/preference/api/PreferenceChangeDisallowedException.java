package com.ellelia.xtest.preference.api;

/**
 * Thrown to signal changes to an object is not allowed.
 */
public class PreferenceChangeDisallowedException extends PreferenceException {

  private static final long serialVersionUID = -3298114970577869503L;
  
  /**
   * Thrown by a group listener's begin handler to cancel the change that would follow.
   */
  public PreferenceChangeDisallowedException(String sMessage) {
    super(sMessage);
  }
}
