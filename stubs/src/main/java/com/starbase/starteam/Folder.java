/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.starteam;

/** A folder of a view. */
public class Folder {

  private final Folder _parent;
  private final String _sName;

  public Folder( Folder parent, String sName, String sWorkingFolder ) {
    _parent = parent;
    _sName = sName;
  }

  public void update() {
    throw ServerUnavailable.error( "saving a folder" );
  }

  public String getName() {
    return _sName;
  }

  public Folder[] getSubFolders() {
    throw ServerUnavailable.error( "listing folders" );
  }

  /**
   * Does nothing in this stub, while the SDK sets the alternate path of the folder.
   */
  public void setAlternatePathFragment( String sWorkDir ) {
  }

  public Item[] getItems( String sItemType ) {
    throw ServerUnavailable.error( "listing items" );
  }

  public TypeNames getTypeNames() {
    return new TypeNames();
  }

  public boolean isRefreshItemsRequired( String sTypeName, int[] propertyNumbers, int flags ) {
    return true;
  }

  public void refreshItems( String sTypeName, int[] propertyNumbers, int flags ) {
    throw ServerUnavailable.error( "listing items" );
  }

  public String getPath() {
    return _parent == null ? _sName : _parent.getPath() + "/" + _sName;
  }

  public View getView() {
    throw ServerUnavailable.error( "reading a folder" );
  }

  public Folder getParentFolder() {
    return _parent;
  }

  public void remove() {
    throw ServerUnavailable.error( "removing a folder" );
  }

  @Override
  public String toString() {
    return getPath();
  }
}
