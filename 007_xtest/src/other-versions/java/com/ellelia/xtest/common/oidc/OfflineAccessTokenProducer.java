package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.api.console.IConsole;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Class responsible for handling access token.
 * <p>
 * If there is no cached access token or the existing access token is expired this class will try to refresh it using
 * refresh token.
 */
public class OfflineAccessTokenProducer extends AbstractAccessTokenProducer {

  protected OfflineAccessTokenProducer( String tokenEndpoint,
                                        String logoutEndpoint,
                                        IConsole console,
                                        String client_id,
                                        String client_secret,
                                        List<String> scopes,
                                        AbstractOidcLogEventListener consoleEventListener ) {
    super( tokenEndpoint, logoutEndpoint, console, client_id, client_secret, scopes, consoleEventListener );
  }

  /**
   * Creating a new access token is not supported; reports that the refresh token has expired.
   */
  @Override
  public AccessTokenResponse createAccessToken() throws OidcException {
    // This producer can only refresh; reaching creation means the refresh token path failed, so
    // the user is told the refresh token expired.
    writeErrorToConsole( Messages.REFRESH_TOKEN_EXPIRED, getTokenRefreshEndpoint());
    throw new OidcException( "Refresh token expired");
  }

  @Override
  protected List<BasicNameValuePair> getCreateTokenRequestParameters() {
    // Returns null since creation is never performed by this producer; callers that use this list
    // must not reach it here.
    return null;
  }
}
