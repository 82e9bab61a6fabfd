package com.ellelia.xtest.share.api.remote;

import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.share.api.ISharingRepository;

/**
 * Local or remote resources hosted repository constructs shares which
 * help to access defined directories. Maintaining correctness of
 * repository settings is responsibility of the IRemoteRepository
 * implementation.
 */
public interface IRemoteRepository extends ISharingRepository {

  /**
   * Checks repository connection status.
   * @return result of reading <code>Status</code>, See {@linkplain AsyncCheckConnectionResult}
   */
  AsyncCheckConnectionResult checkConnection( AsyncParams asyncParams );

  /**
   * Gets host name related with <code>IRemoteRepository</code>.
   * @return host name.
   */
  String getHost();

  /**
   * Gets port used by <code>IRemoteRepository</code>.
   * @return port.
   */
  int getPort();

  /**
   * Gets user name associated with <code>IRemoteRepository</code>.
   * @return user name.
   */
  String getUserName();

}
