package com.ellelia.xtest.scontrol.api.extensions;

import com.ellelia.xtest.scontrol.api.SourceControlException;

/**
 * A source control exception whose message explains the problem to users
 * (it is shown as is, for example as a setup problem).
 */
public class ExplainedSourceControlException extends SourceControlException {

  private static final long serialVersionUID = 1L;

  public ExplainedSourceControlException( String sMessage ) {
    super( sMessage );
  }

  /**
   * Keeps the cause next to the user-facing message, which must still read on its own.
   */
  public ExplainedSourceControlException( String sMessage, Throwable cause ) {
    super( sMessage, cause );
  }
}
