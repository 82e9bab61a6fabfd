/*
 * A configured server entry: its host, endpoint and compression flag.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

public interface IServerInfo {

  public String getHost();
  
  public String getEndpoint();
  
  public boolean isCompression();
  
}
