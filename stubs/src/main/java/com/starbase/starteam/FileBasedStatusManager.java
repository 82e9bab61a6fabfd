/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.starteam;

import java.io.File;

/** Keeps the sync information of local files. No StarTeam client has left any here. */
public class FileBasedStatusManager {

  FileBasedStatusManager() {
  }

  /** @return the sync information of the file, or null when the client has none */
  public FileSyncInfo getFileSyncInfo( File file, boolean bCaseSensitive ) {
    return null;
  }
}
