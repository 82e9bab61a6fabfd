/*
 * Token producer that never obtains a new token. createAccessToken reports REFRESH_TOKEN_EXPIRED
 * with getTokenRefreshEndpoint() through writeErrorToConsole and always throws OidcException, and
 * it defines no create-request parameters. The constructor forwards every argument unchanged to
 * AbstractAccessTokenProducer.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.api.console.IConsoleHandler;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class OfflineAccessTokenProducer extends AbstractAccessTokenProducer {

  protected OfflineAccessTokenProducer( String token_endpoint, String logout_endpoint, IConsoleHandler consoleHandler,
      String clientId, String clientSecret, List<String> scopes,
      AbstractOidcLogEventListener consoleEventListener ) {
    super( token_endpoint, logout_endpoint, consoleHandler, clientId, clientSecret, scopes, consoleEventListener );
  }

  @Override
  public AccessTokenResponse createAccessToken() throws OidcException {
    writeErrorToConsole( Messages.REFRESH_TOKEN_EXPIRED, getTokenRefreshEndpoint() );
    throw new OidcException( "Refresh token expired" );
  }

  @Override
  protected List<BasicNameValuePair> getCreateTokenRequestParameters() {
    return null;
  }
}
