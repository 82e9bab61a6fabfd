/*
 * Fatal graph-creation exception for a third party unit that cannot be handled; each constructor
 * only forwards its arguments to the matching superclass constructor, so message, extra info and
 * cause are all stored by the superclass.
 */
package com.ellelia.xtest.flowanalysis.api;

/**
 * Is thrown when adding a third party unit that cannot be handled.
 */
public class ThirdPartyUnitException extends FatalGraphCreationException {
  private static final long serialVersionUID = -8877985956861780820L;

  public ThirdPartyUnitException( String sMessage ) {
    super( sMessage );
  }

  public ThirdPartyUnitException( String constantMessage, Object additionalInfo ) {
    super( constantMessage, additionalInfo );
  }

  public ThirdPartyUnitException( String sMessage, Throwable cause ) {
    super( sMessage, cause );
  }

  public ThirdPartyUnitException( String constantMessage, Object additionalInfo, Throwable cause ) {
    super( constantMessage, additionalInfo, cause );
  }

  public ThirdPartyUnitException( Throwable cause ) {
    super( cause );
  }
}
