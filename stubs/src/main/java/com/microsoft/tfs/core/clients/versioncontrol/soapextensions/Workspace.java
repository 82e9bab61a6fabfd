/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import com.microsoft.tfs.core.clients.versioncontrol.GetRequest;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.util.ServerUnavailable;

/** A workspace. Workspaces only come from a server. */
public class Workspace {

  private Workspace() {
  }

  public boolean isLocalPathExcluded( String sLocalPath ) {
    throw ServerUnavailable.error( "reading the workspace" );
  }

  public ExtendedItem[][] getExtendedItems( ItemSpec[] specs, DeletedState deletedState, ItemType itemType ) {
    throw ServerUnavailable.error( "reading items" );
  }

  public String getMappedLocalPath( String sServerPath ) {
    throw ServerUnavailable.error( "reading the workspace" );
  }

  public int pendEdit( String[] paths, RecursionType recursion ) {
    throw ServerUnavailable.error( "pending an edit" );
  }

  public int pendAdd( String[] paths, boolean bRecursive ) {
    throw ServerUnavailable.error( "pending an add" );
  }

  public int pendDelete( String[] paths, RecursionType recursion ) {
    throw ServerUnavailable.error( "pending a delete" );
  }

  public int undo( ItemSpec[] specs ) {
    throw ServerUnavailable.error( "undoing changes" );
  }

  public void get( GetRequest request ) {
    throw ServerUnavailable.error( "getting files" );
  }

  public int checkIn( PendingChange[] changes, String sComment ) {
    throw ServerUnavailable.error( "checking in" );
  }

  public PendingSet getPendingSet( ItemSpec[] specs ) {
    throw ServerUnavailable.error( "reading pending changes" );
  }
}
