/*
 * Extends the OIDC service with a readiness flag, listeners told when an access token becomes
 * available or expires, and a test-then-apply pair. testRequestToken returns an IOidcAccessData
 * that verifyAndApplyToken accepts, and the empty IOidcAccessData interface exists only to type
 * that handoff.
 */
package com.ellelia.xtest.common.oidc;

import java.util.List;

public interface IOidcStatefulService extends IOidcService {

  public boolean isReady();

  public void addServiceStateListener( IOidcStateListener listener );

  public void removeServiceStateListener( IOidcStateListener listener );

  public IOidcAccessData testRequestToken( String issuerUrl, String clientId, String clientSecretValue, List<String> scopes,
      String certPath, int connectionTimeout, int ssoWaitingTime ) throws OidcException;

  public boolean verifyAndApplyToken( IOidcAccessData oidcData ) throws OidcException;

  public interface IOidcStateListener {
    public void accessTokenAvailable( boolean tokenModified );

    public void accessTokenExpired();
  }

  public interface IOidcAccessData {}

}
