package com.ellelia.xtest.scontrol.tfs.api;

/**
 * A workspace: the mapping of server folders to local folders, and its pending changes.
 */
public interface IWorkspace {

  /**
   * @return <code>true</code> if the local path is excluded from version control (.tfignore)
   */
  boolean isIgnored( String sLocalPath );

  /**
   * @return the items of the given specifications with their workspace state
   */
  IExtendedItem[] getExtendedItems( TFSItemSpec[] specs, TFSDeletedState deletedState, TFSItemType itemType );

  void pendEdit( String sLocalPath );

  void pendAdd( String sLocalPath, boolean bRecursive );

  void pendDelete( String sLocalPath );

  /**
   * Undoes the pending changes of the path.
   */
  void undo( String sLocalPath, TFSRecursionType recursion );

  /**
   * Gets (updates) local files as requested.
   */
  void get( TFSGetRequest request );

  /**
   * Checks in the given pending changes.
   */
  void checkIn( IPendingChange[] changes, String sComment );

  /**
   * @return the pending changes of the given path
   */
  IPendingChange[] getPendingChanges( String sLocalPath, TFSRecursionType recursion );
}
