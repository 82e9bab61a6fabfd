package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.scontrol.api.SourceControlException;

/**
 * A base class for Perforce-related exceptions.
 */
public class PerforceException extends SourceControlException
{
  //////////////////////////////////////////////////////////////////////////////
  ////  Constants  /////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 8752496184521334090L;

  //////////////////////////////////////////////////////////////////////////////
  ////  Public methods  ////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////

  /**
   *  Creates a new exception.
   *
   *  @param throwable_  The cause of this exception.
   *  @see #getCause()
   */
  public PerforceException ( Throwable throwable_ )
  {
    // Wraps a cause so callers can catch Perforce failures as SourceControlException.
    super( throwable_ );
  }

  /**
   *  Creates a new exception.
   *
   *  @param s_  The error message.
   *  @see #getMessage()
   */
  public PerforceException ( String s_ )
  {
    // Builds an exception that carries only a message, with no cause.
    super( s_ );
  }
}
