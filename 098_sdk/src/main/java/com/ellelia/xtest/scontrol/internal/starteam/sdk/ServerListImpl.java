/*
 * Adapts an SDK ServerList to IServerList. loadFromDefault fills the list from the SDK's default
 * file, and getServers wraps each entry in a ServerInfoImpl that the factory can turn into a
 * server.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IServerInfo;
import com.ellelia.xtest.scontrol.internal.starteam.api.IServerList;
import com.starbase.starteam.ServerInfo;
import com.starbase.starteam.ServerList;

import java.io.IOException;

public class ServerListImpl implements IServerList {

  private final ServerList _serverList;

  public ServerListImpl(ServerList serverList_) {
    _serverList = serverList_;
  }

  /**
   * {@inheritDoc}
   */
  public void loadFromDefault() throws IOException {
    // Any IOException from reading the default file propagates to the caller, and the list is not
    // filled by this class in that case.
    _serverList.loadFrom(ServerList.getDefaultFile());
  }

  /**
   * {@inheritDoc}
   */
  public IServerInfo[] getServers() {
    // A null array is returned as null. Otherwise each entry is wrapped in order, with new
    // wrappers on every call.
    ServerInfo[] aServers = _serverList.getServers();
    if (aServers == null) {
      return null;
    }
    IServerInfo[] aResult = new IServerInfo[aServers.length];
    for (int i = 0; i < aServers.length; ++i) {
      aResult[i] = new ServerInfoImpl(aServers[i]);
    }
    return aResult;
  }

}
