/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.starteam;

import java.io.OutputStream;

/** A file item of a folder. */
public class File extends Item {

  private final Folder _folder;
  private String _sName;

  public File( Folder folder ) {
    _folder = folder;
  }

  public String getFullName() {
    return _folder.getPath() + "/" + getName();
  }

  public void updateStatus( boolean bUpdateStatus, boolean bForce ) {
    throw ServerUnavailable.error( "reading a file status" );
  }

  public int getStatus() {
    throw ServerUnavailable.error( "reading a file status" );
  }

  public Item[] getHistory() {
    throw ServerUnavailable.error( "reading a file history" );
  }

  /**
   * Does nothing in this stub, while the SDK deletes the sync information kept for the local file.
   */
  public void deleteSyncInfo( java.io.File file ) {
  }

  public void removeAndDeleteLocal() {
    throw ServerUnavailable.error( "removing a file" );
  }

  public Folder getParentFolder() {
    return _folder;
  }

  public String getDescription() {
    throw ServerUnavailable.error( "reading a file" );
  }

  public void checkout( int lockStatus, boolean bTimeStampNow, boolean bEol, boolean bUpdateStatus ) {
    throw ServerUnavailable.error( "checking out a file" );
  }

  public void checkin( String sComment, int lockStatus, boolean bForceCheckin, boolean bEol, boolean bUpdateStatus ) {
    throw ServerUnavailable.error( "checking in a file" );
  }

  public void checkoutToStream( OutputStream out, int lockStatus, boolean bEol ) {
    throw ServerUnavailable.error( "reading a file content" );
  }

  public void add( java.io.File file, String sName, String sDescription, String sComment, int lockStatus,
                   boolean bEol, boolean bUpdateStatus ) {
    _sName = sName;
    throw ServerUnavailable.error( "adding a file" );
  }

  public String getName() {
    return _sName;
  }
}
