/*
 * Builds token requests for the OIDC authorization-code grant with PKCE on top of a base token
 * producer. The base class supplies the common request parameters, and this subclass appends the
 * grant type, the authorization code, the redirect URI and the PKCE code verifier before the
 * request is sent to the token endpoint.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.api.console.IConsoleHandler;
import com.ellelia.xtest.common.nls.NLS;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class BrowserAccessTokenProducer extends AbstractAccessTokenProducer {
	private String _authorizationCode;
	private String _redirectUri;
	private Pkce _pkce;

	private static final String HTTP_REQUEST_GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
	private static final String HTTP_REQUEST_AUTHORIZATION_CODE = "code";
	private static final String HTTP_REQUEST_REDIRECT_URI = "redirect_uri";
	private static final String HTTP_REQUEST_CODE_VERIFIER = "code_verifier";

	public BrowserAccessTokenProducer(String tokenEndpoint, String logoutEndpoint,
			IConsoleHandler console, String clientId, String clientSecret, List<String> scopes,
			File tokenStorageFile) {
		// Leaves the code, redirect URI and PKCE null, yet getCreateTokenRequestParameters reads
		// the verifier from the PKCE object, so token creation needs the longer constructor.
		this(tokenEndpoint, logoutEndpoint, console, clientId, clientSecret, scopes, null, null,
				null, tokenStorageFile);
	}

	public BrowserAccessTokenProducer(String tokenEndpoint, String logoutEndpoint,
			IConsoleHandler console, String clientId, String clientSecret, List<String> scopes,
			String authorizationCode, String redirectUri, Pkce pkce, File tokenStorageFile) {
		super(tokenEndpoint, logoutEndpoint, console, clientId, clientSecret, scopes, null);

		_authorizationCode = authorizationCode;
		_redirectUri = redirectUri;
		_pkce = pkce;
		// The storage file is stored in the inherited field after super returns, because the base
		// constructor receives null in its place.
		_tokenStorageFile = tokenStorageFile;
	}

	@Override
	protected List<BasicNameValuePair> getCreateTokenRequestParameters() {
		List<BasicNameValuePair> parameters = super.getCreateTokenRequestParameters();
		// addAll changes the list that the base method returns, so that list must be modifiable.
		parameters.addAll(Arrays.asList(
				new BasicNameValuePair("grant_type",
						HTTP_REQUEST_GRANT_TYPE_AUTHORIZATION_CODE),
				new BasicNameValuePair(HTTP_REQUEST_AUTHORIZATION_CODE, _authorizationCode),
				new BasicNameValuePair(HTTP_REQUEST_REDIRECT_URI, _redirectUri),
				new BasicNameValuePair(HTTP_REQUEST_CODE_VERIFIER, _pkce.getCodeVerifier())));
		return parameters;
	}

	@Override
	protected void logAccessTokenObtained(String userName, String endpoint) {
		OidcUtil.writeOnConsole(_consoleHandler.getConsole(),
				NLS.getFormatted(Messages.OIDC_TOKEN_OBTAINED, userName, endpoint));
	}
}
