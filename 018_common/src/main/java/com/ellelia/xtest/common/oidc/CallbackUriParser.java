/*
 * Reads the authorization code and state from the query string of a redirect URI and holds them
 * for the package-private getters; instances come only from the static parse method, since the
 * constructor is private.
 */
package com.ellelia.xtest.common.oidc;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

final class CallbackUriParser
{
  private static final String AUTHORIZATION_CODE_QUERY_PARAM_NAME = "code";
  private static final String STATE_QUERY_PARAM_NAME = "state";

  private final String _authorizationCode;
  private final String _state;

  private CallbackUriParser( String authorizationCode, String state )
  {
    _authorizationCode = authorizationCode;
    _state = state;
  }

  static CallbackUriParser parse( String callbackUri )
  {
    // URI.create throws IllegalArgumentException on a malformed string rather than returning null.
    URI uri = URI.create( callbackUri );
    List<NameValuePair> queryParams = URLEncodedUtils.parse( uri, "UTF-8" );
    String authorizationCode = null;
    String state = null;
    // A repeated parameter keeps its last value, and a missing one stays null, so "?state=x"
    // yields a null code.
    for( NameValuePair param : queryParams ) {
      String paramName = param.getName();
      if( AUTHORIZATION_CODE_QUERY_PARAM_NAME.equals( paramName ) ) {
        authorizationCode = param.getValue();
      } else if( STATE_QUERY_PARAM_NAME.equals( paramName ) ) {
        state = param.getValue();
      }
    }
    return new CallbackUriParser(authorizationCode, state);
  }

  String getAuthorizationCode()
  {
    return _authorizationCode;
  }

  String getState()
  {
    return _state;
  }

}
