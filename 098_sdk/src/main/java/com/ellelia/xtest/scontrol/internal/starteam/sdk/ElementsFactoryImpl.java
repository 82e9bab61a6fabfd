/*
 * Builds the SDK-backed implementations of the api interfaces: each create method constructs an
 * SDK object and wraps it in the matching Impl class of this package. Methods that take api
 * objects cast them back to FolderImpl, ServerImpl or ServerInfoImpl to reach the SDK object
 * inside. They therefore accept only instances built by this package, and any other implementation
 * raises ClassCastException. The base classes in STEditorUIImpl, STRepositoryRecognizerImpl and
 * STSourceControlImpl each receive a new instance of this factory.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IElementsFactory;
import com.ellelia.xtest.scontrol.internal.starteam.api.IFile;
import com.ellelia.xtest.scontrol.internal.starteam.api.IFolder;
import com.ellelia.xtest.scontrol.internal.starteam.api.IGUID;
import com.ellelia.xtest.scontrol.internal.starteam.api.IProject;
import com.ellelia.xtest.scontrol.internal.starteam.api.IServer;
import com.ellelia.xtest.scontrol.internal.starteam.api.IServerInfo;
import com.ellelia.xtest.scontrol.internal.starteam.api.IServerList;
import com.ellelia.xtest.scontrol.internal.starteam.api.IStarTeamClientOptions;
import com.ellelia.xtest.scontrol.internal.starteam.api.IStarTeamDiff;
import com.ellelia.xtest.scontrol.internal.starteam.api.IStarTeamUtil;
import com.starbase.diff.StarTeamDiff;
import com.starbase.starteam.File;
import com.starbase.starteam.Folder;
import com.starbase.starteam.Project;
import com.starbase.starteam.Server;
import com.starbase.starteam.ServerList;
import com.starbase.starteam.StarTeamClientOptions;
import com.starbase.starteam.vts.comm.EncryptionAlgorithm;
import com.starbase.util.GUID;

import java.io.IOException;

public class ElementsFactoryImpl implements IElementsFactory {

  /**
   * {@inheritDoc}
   */
  public IServer createServer(String sHost_, int port_) {
    // The SDK server is built with EncryptionAlgorithm.NULL and false for the last constructor
    // flag; only the host and port come from the caller.
    Server server = new Server(sHost_, port_, EncryptionAlgorithm.NULL, false);
    return new ServerImpl(server);
  }

  /**
   * {@inheritDoc}
   */
  public IFolder createFolder(IFolder parent_, String sName_) {
    // The parent must be a FolderImpl. The same name string is passed for both name arguments of
    // the SDK Folder constructor.
    return new FolderImpl(new Folder(((FolderImpl)parent_).getFolder(), sName_, sName_));
  }

  /**
   * {@inheritDoc}
   */
  public IStarTeamUtil getStarTeamUtil() {
    return new StarTeamUtilImpl();
  }

  /**
   * {@inheritDoc}
   */
  public IGUID createGUID(String sRepositoryID_) {
    return new GUIDImpl(new GUID(sRepositoryID_));
  }

  /**
   * {@inheritDoc}
   */
  public IServerList createServerList() {
    return new ServerListImpl(new ServerList());
  }

  /**
   * {@inheritDoc}
   */
  public IServer createServer(IServerInfo iServerInfo_) {
    // The info must be a ServerInfoImpl; the SDK ServerInfo it holds seeds the new Server.
    return new ServerImpl(new Server(((ServerInfoImpl)iServerInfo_).getServerInfo()));
  }

  /**
   * {@inheritDoc}
   */
  public IFile createFile(IFolder parentFolder_) {
    Folder folder = ((FolderImpl)parentFolder_).getFolder();
    // A FolderImpl that holds a null SDK folder yields null instead of a file wrapper.
    return folder == null ? null : new FileImpl(new File(folder));
  }

  /**
   * {@inheritDoc}
   */
  public IStarTeamDiff createStarTeamDiff() {
    return new StarTeamDiffImpl(new StarTeamDiff());
  }

  /**
   * {@inheritDoc}
   */
  public IProject createProject(IServer server_, String sProjectName_, String sWorkingDirectory_) {
    // The server must be a ServerImpl, whose SDK Server becomes the project's server.
    return new ProjectImpl(
      new Project(((ServerImpl)server_).getServer(), sProjectName_, sWorkingDirectory_));
  }

  /**
   * {@inheritDoc}
   */
  public IStarTeamClientOptions createOptions() {
    StarTeamClientOptions options = null;
    try {
      // If reading the default options throws IOException, the message is logged and blank options
      // are used instead. A wrapper is therefore returned in both cases.
      options = StarTeamClientOptions.getDefault();
    }
    catch (IOException e_) {
      // default options file cannot be read - fall back to fresh options
      Logger.getLogger().info(
        new StringBuilder().append("Cannot read default options file: ").append(e_.getMessage()).toString());
      options = new StarTeamClientOptions();
    }
    return new StarTeamClientOptionsImpl(options);
  }

}
