package com.ellelia.xtest.common.dtp;

/**
 * Represent the DTP specific exception with explanation message.
 */
@SuppressWarnings("nls")
public class ExplainedDtpException
  extends DtpException
{
  /**
   * Creates instance with given explanation and the cause
   *
   */
  public ExplainedDtpException( String sMessage, Throwable cause )
  {
    super( sMessage, cause );
  }

  /**
   * Creates instance with given explanation
   *
   */
  public ExplainedDtpException( String sMessage )
  {
    super( sMessage );
  }

  /**
   * Fixed serial version keeps serialized instances compatible.
   */
  private static final long serialVersionUID = -7849280948317450369L;

}
