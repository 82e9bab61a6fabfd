package com.ellelia.xtest.common.api.techsupport;

/**
 * Thrown when an item cannot create its entries of the tech support package.
 */
public class TechSupportPackageCreationException extends Exception
{
  private static final long serialVersionUID = 1L;

  public TechSupportPackageCreationException( String sMessage )
  {
    super( sMessage );
  }

  public TechSupportPackageCreationException( String sMessage, Throwable cause )
  {
    super( sMessage, cause );
  }

  /**
   * Throwable sets the message to cause.toString(), so the cause's class and message describe the
   * failure.
   */
  public TechSupportPackageCreationException( Throwable cause )
  {
    super( cause );
  }
}
