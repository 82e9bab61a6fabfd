/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.starteam;

import java.io.IOException;

/** Client options of the user (alternate working paths). */
public class StarTeamClientOptions {

  public StarTeamClientOptions() {
  }

  /** No client options file exists here. */
  public static StarTeamClientOptions getDefault() throws IOException {
    throw new IOException( "No StarTeam client options file" );
  }

  /**
   * These setters store nothing here, unlike the SDK, whose save writes them.
   */
  public void setViewAlternatePathEnabled( View view, boolean bEnabled ) {
  }

  public void setViewAlternatePath( View view, String sPath ) {
  }

  public void setFolderAlternatePathEnabled( Folder folder, boolean bEnabled ) {
  }

  public void setFolderAlternatePath( Folder folder, String sPath ) {
  }

  public void save() throws IOException {
    throw new IOException( "No StarTeam client options file" );
  }
}
