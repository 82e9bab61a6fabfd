/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.starteam;

/** Finds servers, projects, views, folders and files by URL or name. Nothing is found without a server. */
public class StarTeamFinder {

  public static Folder findSubFolder( Folder parent, String sName ) {
    return null;
  }

  public static File findFile( Folder folder, String sName, boolean bCaseSensitive ) {
    return null;
  }

  public static Server openServer( String sUrl ) {
    return null;
  }

  public static Project openProject( String sUrl ) {
    return null;
  }

  public static View openView( String sUrl ) {
    return null;
  }

  public static Folder openFolder( String sUrl ) {
    return null;
  }
}
