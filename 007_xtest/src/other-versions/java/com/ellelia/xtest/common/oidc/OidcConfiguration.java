/*
 * Fetches an OpenID Connect discovery document over HTTP GET from the issuer URI plus
 * "/.well-known/openid-configuration", parses it as JSON and exposes its endpoint URLs. The issuer
 * constructor fetches at once. The console-only constructor leaves the JSON unset, so setIssuerUri
 * and then createFromIssuer must run before any endpoint getter. Client creation and request
 * execution are protected so subclasses can replace them. Failures are written to the console and
 * rethrown as OidcException or OidcTimeoutException.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.nls.NLS;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class OidcConfiguration {
    private JSONObject _configurationJson;
    private CloseableHttpResponse _response;
    private URI _issuerUri;
    private final IConsole _console;


    protected OidcConfiguration(URI issuerUri, IConsole console) throws OidcException {
        _issuerUri = issuerUri;
        _console = console;
        createFromIssuer();
    }

    protected OidcConfiguration(IConsole console) {
        _console = console;
    }


    protected void createFromIssuer() throws OidcException {
        // The suffix is appended verbatim, so an issuer path "/realm" becomes
        // "/realm/.well-known/openid-configuration".
        String configurationUri = _issuerUri.toASCIIString() + "/.well-known/openid-configuration";
        CloseableHttpClient client = null;
        try {
            client = createClient(configurationUri);
            _response = executeRequest(client, configurationUri);
            checkResponse(_response, configurationUri);
            // Only responses with status below 400 reach this point; the body is decoded as UTF-8
            // regardless of any declared charset.
            String responsePayload = EntityUtils.toString(_response.getEntity(), "UTF-8");
            JSONObject configurationJson = new JSONObject(responsePayload);
            // Assigned only after parsing succeeds, so a failed fetch or parse leaves any earlier
            // configuration in place.
            _configurationJson = configurationJson;
        } catch (ClientProtocolException e) {
            OidcUtil.writeOnConsole(_console, NLS.getFormatted(Messages.OIDC_CONFIG_ERROR_MESSAGE, _issuerUri, Messages.CANNOT_EXECUTE_REQUEST));
            throw new OidcException("Cannot execute request (http protocol error)", e);
        } catch (ConnectTimeoutException e) {
            OidcUtil.writeOnConsole(_console, NLS.getFormatted(Messages.OIDC_CONFIG_ERROR_MESSAGE, _issuerUri, Messages.CONNECTION_TIMEOUT));
            throw new OidcTimeoutException(Messages.OIDC_TIMEOUT_DURING_CONNECTION_TO_SERVER, e);
        } catch (IOException e) {
            OidcUtil.writeOnConsole(_console, NLS.getFormatted(Messages.OIDC_CONFIG_ERROR_MESSAGE, _issuerUri, Messages.CONNECTION_REFUSED));
            throw new OidcException(e);
        } finally {
            // Runs on success and failure alike; the client may still be null if createClient
            // threw.
            IOUtils.close(client);
            IOUtils.close(_response);
        } 
    }

    protected CloseableHttpClient createClient(String configurationUri) {
        // Builds a client configured from JVM system properties; the URI argument is unused here
        // but available to overrides.
        return HttpClients.createSystem();
    }

    protected CloseableHttpResponse executeRequest(CloseableHttpClient client, String uri) throws IOException {
        return client.execute(new HttpGet(uri));
    }

    /**
     * Throws an exception based on the service response.
     */
    private void checkResponse(CloseableHttpResponse response, String uri) throws OidcException {
        int httpResponeStatusCode = response.getStatusLine().getStatusCode();
        // A 503, for example, is reported as "Server error with 503 status code".
        if( httpResponeStatusCode >= 500 ) {
            OidcUtil.writeOnConsole(_console, NLS.getFormatted(Messages.OIDC_CONFIG_ERROR_MESSAGE, uri, Messages.SERVER_ERROR));
            throw new OidcException("Server error with " + httpResponeStatusCode + " status code");
        }

        // Covers 400 to 499. Codes below 400, including redirects not followed by the client, pass
        // through to parsing.
        if( httpResponeStatusCode >= 400 ) {
            OidcUtil.writeOnConsole(_console, NLS.getFormatted(Messages.OIDC_CONFIG_ERROR_MESSAGE, uri, Messages.SERVER_ERROR));
            throw new OidcException("Cannot retrieve configuration from the OpenID Connect server: " + uri);
        }
    }

    public String getAuthorizationEndpoint() {
        return _configurationJson.getString("authorization_endpoint");
    }

    public String getTokenEndpoint() {
        return _configurationJson.getString("token_endpoint");
    }

    /**
     * Returns the URL for device authorization endpoint
     */
    public String getDeviceCodeEndpoint() throws OidcException {
        // The device authorization endpoint is optional in discovery, so its absence is an error
        // here, unlike the logout endpoint, which yields null.
        if (_configurationJson.has("device_authorization_endpoint")) {
            return _configurationJson.getString("device_authorization_endpoint");
        } else {
            throw new OidcException("OpenID Connect server does not support DeviceCode authentication");
        }
    }

    protected void setIssuerUri(URI issuerUri) {
        _issuerUri = issuerUri;
    }

    protected CloseableHttpResponse getResponse() {
        return _response;
    }

    /**
     * Returns the logout endpoint if supported, null otherwise.
     */
    public String getLogoutEndpoint() {
        return _configurationJson.has("end_session_endpoint") ? _configurationJson.getString("end_session_endpoint") : null;
    }

}
