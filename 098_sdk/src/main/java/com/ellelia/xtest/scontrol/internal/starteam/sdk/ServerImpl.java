/*
 * Adapts an SDK server to IServer by forwarding connect, disconnect, log-on, address and port
 * calls. Returned projects, repository ID, administration and users are wrapped in their Impl
 * classes. Single results that are null come back as null rather than as wrappers around null.
 * getServer exposes the SDK object so ElementsFactoryImpl.createProject can unwrap a ServerImpl.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IGUID;
import com.ellelia.xtest.scontrol.internal.starteam.api.IProject;
import com.ellelia.xtest.scontrol.internal.starteam.api.IServer;
import com.ellelia.xtest.scontrol.internal.starteam.api.IServerAdministration;
import com.ellelia.xtest.scontrol.internal.starteam.api.IUser;
import com.starbase.starteam.Project;
import com.starbase.starteam.Server;
import com.starbase.starteam.ServerAdministration;
import com.starbase.starteam.User;
import com.starbase.util.GUID;

public class ServerImpl implements IServer {

  private final Server _server;

  public ServerImpl(Server server_) {
    _server = server_;
  }

  @Override
  public String toString() {
    return _server.toString();
  }

  /**
   * {@inheritDoc}
   */
  public void connect() {
    _server.connect();
  }

  /**
   * {@inheritDoc}
   */
  public void disconnect() {
    _server.disconnect();
  }

  /**
   * {@inheritDoc}
   */
  public IProject[] getProjects() {
    // A null array is returned as null. Otherwise each project is wrapped in ProjectImpl in order,
    // with new wrappers on every call.
    Project[] aProjects = _server.getProjects();
    if (aProjects == null) {
      return null;
    }
    IProject[] result = new IProject[aProjects.length];
    for (int i = 0; i < result.length; ++i) {
      result[i] = new ProjectImpl(aProjects[i]);
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isLoggedOn() {
    return _server.isLoggedOn();
  }

  /**
   * {@inheritDoc}
   */
  public void logOn(String sUser_, String sPassword_) {
    // The user name and password go to the SDK unchanged; no check or storage happens here.
    _server.logOn(sUser_, sPassword_);
  }

  /**
   * {@inheritDoc}
   */
  public String getAddress() {
    return _server.getAddress();
  }

  /**
   * {@inheritDoc}
   */
  public int getPort() {
    return _server.getPort();
  }

  /**
   * {@inheritDoc}
   */
  public IGUID getRepositoryID() {
    // The GUIDImpl returned here is what GUIDImpl.equalsRepositoryID compares against another
    // server's ID.
    GUID repositoryID = _server.getRepositoryID();
    return repositoryID != null ? new GUIDImpl(repositoryID) : null;
  }

  public Server getServer() {
    return _server;
  }

  /**
   * {@inheritDoc}
   */
  public IServerAdministration getAdministration() {
    ServerAdministration administration = _server.getAdministration();
    // A null administration from the SDK yields null.
    return administration != null ? new ServerAdministrationImpl(administration) : null;
  }

  /**
   * {@inheritDoc}
   */
  public IUser getUser(int userId_) {
    User user = _server.getUser(userId_);
    // A null SDK user for the given id yields null; otherwise the user is wrapped in UserImpl.
    return user != null ? new UserImpl(user) : null;
  }

}
