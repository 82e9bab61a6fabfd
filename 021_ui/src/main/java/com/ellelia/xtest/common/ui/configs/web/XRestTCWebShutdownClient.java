/*
 * Asks the web editor server to shut down over HTTP. create takes the shutdown endpoint from
 * TCWebEditorSettings and gives null when the settings are null or the endpoint is not a valid
 * URI. shutdownServer posts an empty plain-text body and reads the reply as JSON. It reports
 * success only when the message field equals SHUTDOWN_MESSAGE; request errors are logged and give
 * false.
 */
package com.ellelia.xtest.common.ui.configs.web;

import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.httpclient.XRestClient;
import com.ellelia.xtest.common.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class XRestTCWebShutdownClient extends XRestClient {

  /**
   * Returned message when server was shut down.
   */
  static final String SHUTDOWN_MESSAGE = "Shutting down, bye...";
  static final String MESSAGE = "message";

  XRestTCWebShutdownClient(URI endpointURI) {
    super(endpointURI, null);
  }

  public static XRestTCWebShutdownClient create(TCWebEditorSettings editorSettings) {
    URI serverHealthURI = null;

    try {
      // A non-null settings object always has a shutdown endpoint, because createSettings refuses
      // to build one without it.
      if (editorSettings == null) {
        return null;
      }
      String sServerHealthEndpoint = editorSettings.getServerShutdownEndpoint();
      serverHealthURI = new URI(sServerHealthEndpoint);
    } catch (URISyntaxException e) {
      Logger.getLogger().error(e);
      Logger.getLogger().warn("No server health endpoint available, cannot read editor settings on DTcP");
      return null;
    }
    return new XRestTCWebShutdownClient(serverHealthURI);
  }

  public boolean shutdownServer() {
    try {
      URI uri = getEndpointURI();
      // The body is an empty string; the request itself signals the shutdown.
      ResponseContent response = postPayload(uri, "", ContentTypes.APPLICATION_PLAIN_TEXT);
      String responseContent = response.asString();

      JSONObject result = new JSONObject(responseContent);
      String status = result.getString(MESSAGE);
      // The match is exact and case-sensitive, so any other reply text counts as failure.
      if (status != null && SHUTDOWN_MESSAGE.equals(status)) {
        return true;
      }

      return false;

    } catch (ResponseWithContentException responseException) {
      Logger.getLogger().error(responseException);
      return false;

    } catch (IOException exception) {
      Logger.getLogger().error(exception);
      return false;
    }
  }
}
