/*
 * Client option settings: enables and sets alternate local paths per view or per folder; save
 * writes them and may throw IOException.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

import java.io.IOException;

public interface IStarTeamClientOptions {

  public void setViewAlternatePathEnabled(IView view, boolean enabled);

  public void setViewAlternatePath(IView view, String sPath);

  public void setFolderAlternatePathEnabled(IFolder folder, boolean enabled);

  public void setFolderAlternatePath(IFolder folder, String sPath);

  public void save()  throws IOException;
}
