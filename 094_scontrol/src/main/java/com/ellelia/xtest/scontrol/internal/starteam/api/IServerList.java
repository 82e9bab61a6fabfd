/*
 * List of known servers: loaded from a default source, then read as an array.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

import java.io.IOException;

public interface IServerList {

  public void loadFromDefault() throws IOException;
  
  public IServerInfo[] getServers();
  
}
