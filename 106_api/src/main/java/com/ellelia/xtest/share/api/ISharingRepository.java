package com.ellelia.xtest.share.api;

import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

/**
 * A repository allows to create access to shares over remote or local file systems.
 * Each repository may have many shares. Each share stands for one folder and its
 * sub-folders.
 *
 * @see IShare
 */
public interface ISharingRepository extends IParasoftService {

  /**
   * Local file path prefix. <code>local://folder/or/files/path</code> indicates, that path is
   * in local file system and it's a folder.
   */
  String LOCAL_SHARE_PREFIX= "local://";

  /**
   * DTP server path prefix. <code>dtp://parent/folder</code> indicates, that path is
   * in remote DTP server file system.
   */
  String DTP_SHARE_PREFIX= "dtp://";

  /**
   * Checks settings if the repository can be used. May check reachability or
   * configuration changes. Synchronous based request is implemented through AsyncParams.SYNCH parameter.
   * @return asynchronous implementation which delivers boolean result. Result informs is it possible to create
   *         shares from the repository.
   */
  AsyncBoolResult isEnabled( AsyncParams asyncParams );

  /**
   * Creates a share to access remote or local hosted files.
   *
   * @param sShareId Share identifier. The exact meaning identifier depends on concrete
   *                 repository implementation and may be an URL, path, etc.
   * @return returns a share for the specified remote location.
   */
  IShare getShare(String sShareId) throws ShareAccessException;

  /**
   * Returns path separator used in storage paths by this repository.
   */
  String getPathSeparator();

  /**
   * String which identifies the expected folder and is capable to reconnect to available
   * or reinstalled repository. Always returns the same ID based on inputs given on repository
   * creation.
   * @return identification string of the sharing repository.
   */
  String getUniqueId();

  /**
   * @param listener repository state listener
   */
  void addRepositoryStateListener( IRepositoryStateListener listener);

  /**
   * @param listener repository state listener
   */
  void removeRepositoryStateListener( IRepositoryStateListener listener );

  /**
   * Shuts the repository down.
   */
  void shutdown();

  /**
   * Factory of <code>ISharingRepository</code>
   */
  interface Factory extends IParasoftServiceFactory<ISharingRepository, IParasoftServiceContext> {}
}
