/*
 * Holds the state of one browser-based OIDC login: authorization data, callback server settings,
 * the running browser task, the OIDC configuration and the latest token response.
 * prepareBrowserTask starts a local callback server and publishes it as the current task, which
 * cancellBrowser later takes and cancels. The endpoint getters read the configuration, and
 * setAccessTokenResponse accepts a response only once a configuration is set.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.oidc.BrowserAuthenticationOidcService.RunningBrowserTask;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class AccessTokenData implements IOidcStatefulService.IOidcAccessData {

  final BrowserAuthenticationOidcService.AuthorizationData authorizationData;
  final CallbackServerData                callbackServerData;
  private AccessTokenResponse             _accessTokenResponse                = null;
  /**
   * Exposed through getLock for callers to synchronise on; this class never locks it itself.
   */
  private final Object                    _lock                               = new Object();

  /**
   * Volatile, and copied into a local in each getter so the null check and the call see the same
   * value.
   */
  volatile OidcConfiguration _config;
  final AtomicReference<RunningBrowserTask> browserTask = new AtomicReference<>();

  public AccessTokenData(BrowserAuthenticationOidcService.AuthorizationData oidcAuthData, CallbackServerData callbackServerData) {
    this.authorizationData = oidcAuthData;
    this.callbackServerData = callbackServerData;
  }

  public Object getLock() {
    return _lock;
  }

  public void cancellBrowser() {
    // getAndSet(null) hands the task to at most one caller, so concurrent cancels cancel it only
    // once.
    RunningBrowserTask task = browserTask.getAndSet(null);
    if(task != null) task.cancelTask();
  }

  public void prepareBrowserTask() throws IOException {
    int port = callbackServerData.getPort();
    // A port of zero or less is logged as a random port.
    Logger.getLogger().debug("Starting new OIDC local callback server on "+callbackServerData.getHost()+":"+(port>0? port : "/random port/"));
    HttpRequestUriServer localCallbackServer = new HttpRequestUriServer(port);

    // timeouts outside 10..360 seconds fall back to 60 seconds
    int timeoutInSec = callbackServerData.getTimeoutInSec();
    // E.g. 5 or 400 become 60, while 30 stays 30.
    timeoutInSec = UInteger.betweenInclusive(timeoutInSec, 10, 360) ? timeoutInSec : 60;

    RunningBrowserTask task = new BrowserAuthenticationOidcService.RunningBrowserTask(localCallbackServer, System.currentTimeMillis(), timeoutInSec);
    // The server starts before the task is published, so a caller that sees the task sees a
    // started server; if start throws, no task is published.
    localCallbackServer.start();
    browserTask.set(task);
  }

  /**
   * Without a configuration the response is dropped with an error log instead of being stored.
   */
  public void setAccessTokenResponse(AccessTokenResponse accessTokenResponse) {
    if(_config == null) {
      Logger.getLogger().error("OidcConfiguration is not set.");
      return;
    }
    _accessTokenResponse = accessTokenResponse;
  }

  /** Sets the response without checking the configuration. */
  void importAccessTokenResponse(AccessTokenResponse accessTokenResponse) {
    _accessTokenResponse = accessTokenResponse;
  }

  public AccessTokenResponse getAccessTokenResponse() {
    return _accessTokenResponse;
  }

  public String getTokenEndpoint() {
    OidcConfiguration conf = _config;
    return conf == null ? null : conf.getTokenEndpoint();
  }

  public String getLogoutEndpoint() {
    OidcConfiguration conf = _config;
    return conf == null ? null : conf.getLogoutEndpoint();
  }

}
