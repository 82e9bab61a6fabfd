/*
 * Parent of the cancelled-auth, invalid-arguments and invalid-credentials exceptions. Each
 * constructor forwards its message and cause unchanged to the superclass.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.ParasoftException;

public class OidcException extends ParasoftException {

  private static final long serialVersionUID = -8527128027783023492L;

  /** Constructor for this class. */
  public OidcException( String sMessage, Throwable cause){
    super( sMessage, cause );
   }

  public OidcException( Throwable cause ){
    super( cause );
   }

  public OidcException( String sMessage ){
    super( sMessage );
   }

}
