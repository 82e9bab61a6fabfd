package com.ellelia.xtest.scontrol.tfs.api;

import java.io.OutputStream;
import java.util.List;

/**
 * Version control operations of a team project collection.
 */
public interface IVersionControlClient {

  /**
   * @return the workspace that maps the given local path, or <code>null</code>
   */
  IWorkspace getWorkspace( String sLocalPath );

  /**
   * @return the items at the given server or local path
   */
  List<IItem> getItems( String sPath, TFSVersionSpec version, TFSRecursionType recursion );

  /**
   * @return the changesets (with their changes) of the given path between the given versions
   *         (<code>null</code> for no limit)
   */
  List<IChangeset> queryHistory( String sPath, TFSRecursionType recursion, TFSVersionSpec fromVersion,
                                 TFSVersionSpec toVersion );

  /**
   * @return the item of the given path at the given version, with its branch data
   */
  IItem getBranchFromItem( String sPath, TFSVersionSpec version );

  /**
   * @return the changesets of the source path not yet merged to the target path
   */
  List<IChangeset> getMergeCandidates( String sSourcePath, String sTargetPath, TFSRecursionType recursion );

  /**
   * @return the branch objects at the given server path
   */
  IBranchObject[] queryBranchObjects( String sServerPath, TFSRecursionType recursion );

  /**
   * Writes the content of the given file version to the stream.
   */
  void downloadFile( String sServerPath, TFSVersionSpec version, OutputStream out );
}
