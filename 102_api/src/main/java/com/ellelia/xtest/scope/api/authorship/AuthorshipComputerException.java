/*
 * Checked exception for authorship computation failures, carrying the testable input it concerns
 * so callers can report which input failed.
 */
package com.ellelia.xtest.scope.api.authorship;

import com.ellelia.xtest.common.api.ITestableInput;

public class AuthorshipComputerException extends Exception {

  private static final long serialVersionUID = -6567393051422452701L;

  private final ITestableInput _testable;

  public AuthorshipComputerException( final String msg, final ITestableInput testable )
  {
    // Delegates with a null cause.
    this( msg, null, testable );
  }

  public AuthorshipComputerException( final String msg, final Throwable cause, ITestableInput testable )
  {
    super( msg, cause );
    // May be null, as the subclass passes null here.
    _testable = testable;
  }

  public ITestableInput getTestable()
  {
    return _testable;
  }
}
