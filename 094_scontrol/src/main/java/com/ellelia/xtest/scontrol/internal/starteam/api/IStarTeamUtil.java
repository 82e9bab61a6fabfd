/*
 * Helper lookups: file sync info, subfolders and files within a folder, opening a server, project,
 * view or folder by name, and an absolute-path test.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

import java.io.File;
import java.io.IOException;

public interface IStarTeamUtil {

  public IFileSyncInfo getFileSyncInfo(File file, boolean check) throws IOException;

  public IFolder findSubFolder(IFolder folder, String sName);

  public IFile findFile(IFolder folder, String filename, boolean b);

  public IServer openServer(String sServer);

  public boolean openProject(String sProject);

  public boolean openView(String sView);
  
  public boolean openFolder(String sFolder);
  
  public boolean isAbsolute(String path);
}
