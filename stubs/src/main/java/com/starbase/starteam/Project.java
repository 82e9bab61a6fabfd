/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.starteam;

/** A project of a server. */
public class Project {

  private final Server _server;
  private final String _sName;

  /**
   * The working directory is ignored here, unlike the SDK project.
   */
  public Project( Server server, String sName, String sWorkingDirectory ) {
    _server = server;
    _sName = sName;
  }

  public String getName() {
    return _sName;
  }

  public Server getServer() {
    return _server;
  }

  public View[] getViews() {
    throw ServerUnavailable.error( "listing views" );
  }

  public View getDefaultView() {
    throw ServerUnavailable.error( "reading the default view" );
  }

  public void update() {
    throw ServerUnavailable.error( "saving a project" );
  }

  public void remove() {
    throw ServerUnavailable.error( "removing a project" );
  }

  @Override
  public String toString() {
    return _sName;
  }
}
