/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.starteam;

/** A view of a project. Views only come from a server. */
public class View {

  private View() {
  }

  public String getName() {
    throw ServerUnavailable.error( "reading a view" );
  }

  public Folder getRootFolder() {
    throw ServerUnavailable.error( "reading a view" );
  }

  public View[] getDerivedViews() {
    throw ServerUnavailable.error( "reading a view" );
  }

  public Project getProject() {
    throw ServerUnavailable.error( "reading a view" );
  }

  public boolean isRoot() {
    throw ServerUnavailable.error( "reading a view" );
  }

  public void remove() {
    throw ServerUnavailable.error( "removing a view" );
  }
}
