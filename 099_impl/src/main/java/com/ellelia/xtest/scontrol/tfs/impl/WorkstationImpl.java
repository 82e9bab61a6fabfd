package com.ellelia.xtest.scontrol.tfs.impl;

import com.microsoft.tfs.core.clients.versioncontrol.Workstation;
import com.microsoft.tfs.core.clients.versioncontrol.WorkspaceInfo;
import com.ellelia.xtest.scontrol.tfs.api.ITeamProjectCollection;
import com.ellelia.xtest.scontrol.tfs.api.IWorkspaceInfo;
import com.ellelia.xtest.scontrol.tfs.api.IWorkstation;

/**
 * Adapts the SDK Workstation to IWorkstation; every method delegates to the wrapped instance.
 */
public class WorkstationImpl implements IWorkstation {

  WorkstationImpl(Workstation workstation) {
    _workstation = workstation;
  }

  @Override
  public IWorkspaceInfo getLocalWorkspaceInfo(String sLocalPath) {
    final WorkspaceInfo info = _workstation.getLocalWorkspaceInfo(sLocalPath);
    // Logging comes before the null check, so a path with no mapped workspace is logged too.
    Logger.log("WorkstationImpl.getLocalWorkspaceInfo", new String[]{sLocalPath}, info);
    if (info == null) {
      return null;
    }
    // The server URI is read from the captured SDK info on each call, not stored at creation.
    return new IWorkspaceInfo() {
      @Override
      public String getServerURI() {
        return info.getServerURI().toString();
      }
    };
  }

  @Override
  public void updateWorkspaceInfoCache(ITeamProjectCollection collection) {
    Logger.log("WorkstationImpl.updateWorkspaceInfoCache");
    // The cast only works for collections built by this bridge; any other ITeamProjectCollection
    // implementation throws ClassCastException.
    TeamProjectCollectionImpl impl = (TeamProjectCollectionImpl) collection;
    _workstation.updateWorkspaceInfoCache(impl.getCollection().getVersionControlClient(),
        impl.getCollection().getAuthorizedTFSUser().getUsername());
  }

  private final Workstation _workstation;
}
