package com.ellelia.xtest.share.api;

import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncParams;

/**
 * A share allows to access files and folders within *one* share.
 * One repository can create multiple shares.
 *
 * Note: Share has no means to alter the sharing repository settings.
 * Share is always within a repository, so paths are relative to parent repository.
 *
 * @see ISharingRepository
 */
public interface IShare {

  /**
   * Lists files in given path.
   * @param sPath path to list files
   * @return array of file names
   * @throws ShareAccessException
   */
  String[] listFiles( String sPath ) throws ShareAccessException;

  /**
   * Lists folders in given path.
   * @param sPath path to list folders
   * @return array of folder names
   * @throws ShareAccessException
   */
  String[] listDirs( String sPath ) throws ShareAccessException;

  /**
   * Retrieves single file specified by file name in given path.
   *
   * @param sPath path of the folder to be searched.
   * @param sName name of the file to be found.
   * @return returns retrieved file.
   * @throws ShareAccessException thrown when a share access error occurs.
   */
  byte[]  getFile( String sPath, String sName ) throws ShareAccessException;

  /**
   * Put a single file into the existing folder in given path.
   *
   * @param sPath path of the folder to put the file into.
   * @param sFileName name of the file to put.
   * @param abFile bytes of the file.
   * @throws ShareAccessException thrown when a share access error occurs.
   */
  void putFile( String sPath, String sFileName, byte[] abFile ) throws ShareAccessException;

  /**
   * Deletes a single file or folder with all content recursively.
   *
   * @param sName name of the path to be deleted.
   * @throws ShareAccessException thrown when a share access error occurs.
   */
  void deletePath( String sName ) throws ShareAccessException;

  /**
   * Deletes a single file or folder with all content recursively from given path.
   *
   * @param sPath path of the folder containing the path to be deleted.
   * @param sName name of the path to be deleted.
   * @throws ShareAccessException thrown when a share access error occurs.
   */
  void deleteEntry( String sPath, String sName ) throws ShareAccessException;

  /**
   * Retrieves attributes of the entry within folder.
   *
   * @param sPath path of the host folder.
   * @param sName name of the path to be found.
   * @return returns attributes of the selected entry.
   * @throws ShareAccessException thrown when a share access error occurs.
   */
  ShareAttributes getEntryAttributes( String sPath, String sName ) throws ShareAccessException;

  /**
   * Checks if path can be edited - uploaded, removed, modified, renamed or created.
   * Synchronous based request to check is implemented through AsyncParams.SYNCH parameter.
   * @param sPath path to target check.
   * @return returns true, when command will be invoked on share.
   * @throws ShareAccessException thrown when a share access error occurs.
   */
  AsyncBoolResult isEditable( String sPath, AsyncParams asyncParams ) throws ShareAccessException;

  /**
   * Closing share. Each share needs to provide information
   * about its self finalization.
   */
  void close();

  /**
   * Checks share closing state.
   * @return closing state.
   */
  boolean isClosed();

}
