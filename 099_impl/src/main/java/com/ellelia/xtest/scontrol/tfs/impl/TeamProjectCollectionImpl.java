/*
 * Wraps a TFS SDK team project collection: authentication and close are forwarded, the version
 * control client is wrapped for the API, and the authorized user name is read back. Other classes
 * in the package reach the raw collection through getCollection.
 */
package com.ellelia.xtest.scontrol.tfs.impl;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.util.TFSUser;
import com.ellelia.xtest.scontrol.tfs.api.ITeamProjectCollection;
import com.ellelia.xtest.scontrol.tfs.api.IVersionControlClient;

public class TeamProjectCollectionImpl implements ITeamProjectCollection {

  public TeamProjectCollectionImpl(TFSTeamProjectCollection collection) {
    _collection = collection;
  }

  @Override
  public void ensureAuthenticated() {
    Logger.log("TeamProjectCollectionImpl.ensureAuthenticated");    
    _collection.ensureAuthenticated();
  }

  @Override
  public void close() {
    Logger.log("TeamProjectCollectionImpl.close");        
    _collection.close();
  }

  @Override
  public IVersionControlClient getVersionControlClient() {
    VersionControlClient client = _collection.getVersionControlClient();
    Logger.log("TeamProjectCollectionImpl.getVersionControlClient", new String[]{}, client);            
    // A new wrapper is created on each call around the client the collection returns.
    return new VersionControlClientImpl(client);
  }

  @Override
  public String getAuthenticatedUser() {
    // An empty string, not null, is returned when the collection reports no authorized user.
    String sResult = "";
    TFSUser user = _collection.getAuthorizedTFSUser();
    if (user != null) {
      sResult = user.getUsername();
    }
    Logger.log("TeamProjectCollectionImpl.getAuthenticatedUser", new String[]{}, sResult);
    return sResult;
  }

  TFSTeamProjectCollection getCollection() {
    return _collection;
  }

  private final TFSTeamProjectCollection _collection;

}
