/*
 * Puts static StarTeam SDK helpers behind IStarTeamUtil. Sync-status lookups go through the
 * default file-based status manager, and folder, file and server lookups go through
 * StarTeamFinder. Results come back as this package's wrapper types, or null when the SDK returns
 * nothing. The project, view and folder open methods keep only whether StarTeamFinder returned a
 * non-null object.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IFile;
import com.ellelia.xtest.scontrol.internal.starteam.api.IFileSyncInfo;
import com.ellelia.xtest.scontrol.internal.starteam.api.IFolder;
import com.ellelia.xtest.scontrol.internal.starteam.api.IServer;
import com.ellelia.xtest.scontrol.internal.starteam.api.IStarTeamUtil;
import com.starbase.starteam.FileBasedStatusManager;
import com.starbase.starteam.FileSyncInfo;
import com.starbase.starteam.Folder;
import com.starbase.starteam.Server;
import com.starbase.starteam.StarTeamFinder;
import com.starbase.starteam.StatusMethod;
import com.starbase.util.BaseFileUtils;

import java.io.File;
import java.io.IOException;

public class StarTeamUtilImpl implements IStarTeamUtil{

  public IFileSyncInfo getFileSyncInfo(File file, boolean bIsCaseSensitive) throws IOException {
    // The default status manager is fetched again on every call, not cached.
    FileBasedStatusManager sm = StatusMethod.getDefaultStatusManager();
    FileSyncInfo fsi = sm.getFileSyncInfo(file, bIsCaseSensitive);
    // Null means the SDK returned no sync info for the file, and it is passed on as null.
    return fsi != null ? new FileSyncInfoImpl(fsi) : null;
  }

  public IFolder findSubFolder(IFolder parent, String name) {
    // The cast requires parent to be a FolderImpl; any other IFolder implementation throws
    // ClassCastException.
    Folder finderSubFolder = StarTeamFinder.findSubFolder(((FolderImpl) parent).getFolder(), name);
    return finderSubFolder == null ? null : new FolderImpl(finderSubFolder);
  }

  public IFile findFile(IFolder folder, String name, boolean bIsCaseSensitive) {
    // Fully qualified because java.io.File is imported here too; the same FolderImpl cast rule
    // applies to folder.
    com.starbase.starteam.File f = StarTeamFinder.findFile(((FolderImpl) folder).getFolder(), name, bIsCaseSensitive);
    return f == null ? null : new FileImpl(f);
  }

  public IServer openServer(String url){
    Server openServer = StarTeamFinder.openServer(url);
    return (openServer != null) ? new ServerImpl(openServer) : null;
  }

  public boolean openProject(String url){
    // The opened project is discarded, so callers learn only whether the URL resolved.
    if (StarTeamFinder.openProject(url)!=null) {
      return true;
    }
    return false;
  }

  public boolean openView(String url){
    if (StarTeamFinder.openView(url)!=null) {
      return true;
    }
    return false;
  }

  @Override
  public boolean openFolder(String uniform)
  {
    if( StarTeamFinder.openFolder( uniform ) != null ) {
      return true;
    }
    return false;
  }

  public boolean isAbsolute( String sDir ){
    return BaseFileUtils.isAbsolute( sDir );
  }

}
