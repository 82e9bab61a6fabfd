/*
 * Authorship exception for scope operations that are not supported; handlers catching
 * AuthorshipComputerException also catch it.
 */
package com.ellelia.xtest.scope.api.authorship;

import com.ellelia.xtest.common.api.ITestableInput;

public class UnsupportedScopeOperationException extends AuthorshipComputerException {

  private static final long serialVersionUID = -4333132649349904875L;

  public UnsupportedScopeOperationException()
  {
    // Delegates with an empty message.
    this( "" );
  }

  public UnsupportedScopeOperationException( final String msg )
  {
    // Passes a null cause and a null testable, so getTestable returns null.
    super( msg, null, null );
  }

  public UnsupportedScopeOperationException( final String msg, final Throwable cause, ITestableInput testable )
  {
    super( msg, cause, testable );
  }
}
