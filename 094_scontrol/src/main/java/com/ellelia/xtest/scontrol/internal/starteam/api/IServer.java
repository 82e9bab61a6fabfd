/*
 * A server connection: connect, log on, disconnect, list projects, and read the address, port,
 * repository ID, administration and users by numeric id.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

public interface IServer {

  public void connect();
  
  public boolean isLoggedOn();
  
  public void logOn(String sUsername, String sPassword);
  
  public IProject[] getProjects();
  
  public void disconnect();
  
  public String getAddress();
  
  public int getPort();
  
  public IGUID getRepositoryID();
  
  public IServerAdministration getAdministration();
  
  public IUser getUser(int id);
}
