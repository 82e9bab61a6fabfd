/*
 * Checked exception for preference store failures that keeps its cause in its own field and
 * returns it from getCause.
 */
package com.ellelia.xtest.preference.api;

/**
 * @see Exception
 */
public class PreferenceException extends Exception {

  private static final long serialVersionUID = 1410261699746041911L;
  private final Throwable _cause;
  
  public PreferenceException(String sMessage) {
    super(sMessage);
    _cause = null;
  }

  public PreferenceException(Throwable throwable)
  {
    // The message is copied from the wrapped throwable, so a null throwable throws a
    // NullPointerException here.
    super(throwable.getMessage());
    _cause = throwable;
  }
  
  /**
   * @return the cause of this exception.
   */
  @Override
  public Throwable getCause()
  {
    return _cause;
  }
}
