/*
 * Adapts SDK ServerInfo to IServerInfo for reading host, endpoint and compression. getServerInfo
 * returns the SDK object so that ElementsFactoryImpl.createServer(IServerInfo) can build a Server
 * from it.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IServerInfo;
import com.starbase.starteam.ServerInfo;

public class ServerInfoImpl implements IServerInfo {

  private final ServerInfo _serverInfo;

  public ServerInfoImpl(ServerInfo serverInfo_) {
    _serverInfo = serverInfo_;
  }

  /**
   * {@inheritDoc}
   */
  public String getHost() {
    return _serverInfo.getHost();
  }

  /**
   * {@inheritDoc}
   */
  public String getEndpoint() {
    return _serverInfo.getEndpoint();
  }

  public ServerInfo getServerInfo() {
    return _serverInfo;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isCompression() {
    return _serverInfo.isCompression();
  }

}
