/*
 * Represents a DTP misconfiguration as a setup problem in the "Misconfig" category, with a message
 * and a severity, and it reports no error details.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.problems.AbstractSetupProblem;

/**
 * DTP service issue.
 */
class DtpServiceSetupProblem
  extends AbstractSetupProblem
{
  DtpServiceSetupProblem( String message )
  {
    // When no severity is given, it defaults to 1.
    this( message, 1 );
  }

  DtpServiceSetupProblem( String message, int severity )
  {
    super( "Misconfig", message, severity );
  }

  @Override
  public String[] getErrors()
  {
    //no details
    return new String[0];
  }

}
