/*
 * Turns OIDC authentication events into messages, sending the user-facing ones to whatever output
 * a subclass provides through logToConsole.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.IOidcPreferences;
import com.ellelia.xtest.common.text.UString;

public abstract class AbstractOidcLogEventListener {

  protected abstract void logToConsole( String logString );

  /**
   * Always logs the mode at debug level; the console line is skipped in Offline mode.
   */
  public void logOidcMode( IOidcPreferences.OidcCLIMode oidcMode ) {
    Logger.getLogger().debug( "Using OpenID Connect authentication in " + oidcMode.name() + " mode." );
    if( oidcMode != IOidcPreferences.OidcCLIMode.Offline ) {
      logToConsole( Messages.getFormatted( Messages.OIDC_INIT_USING, oidcMode.name() ) );
    }
  }

  /**
   * Prefers the complete URI, which needs no separate code; otherwise shows the verification URI
   * with the user code. A waiting-for-user line follows after a line separator.
   */
  public void logDeviceCodeLoginRequest( String verificationUri, String userCode, String completeUri ) {
    String deviceLoginMessage;
    if( UString.isNonEmpty( completeUri ) ) {
      deviceLoginMessage = Messages.getFormatted( Messages.OIDC_DEVICE_LOGIN_COMPLETE_URL_MESSAGE, completeUri );
    } else {
      deviceLoginMessage = Messages.getFormatted( Messages.OIDC_DEVICE_LOGIN_MESSAGE, verificationUri, userCode );
    }
    logToConsole( deviceLoginMessage + UString.getLineSeparator() + Messages.OIDC_DEVICE_WAITING_FOR_USER );
  }

  public void logAccessTokenObtained( String userName, String endpoint ) {
    logToConsole( NLS.getFormatted( Messages.OIDC_TOKEN_OBTAINED, userName, endpoint ) );
  }

  public void logDeviceCodeStorageFileError( String deviceCodeStorageFileError ) {
    logToConsole( deviceCodeStorageFileError );
  }
}
