/*
 * Factory for the StarTeam API objects: servers from an address and port or from server info,
 * folders, files, projects, GUIDs, diff and utility helpers, and client options.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

public interface IElementsFactory {

  public IServer createServer(String sAddress, int port);

  public IFolder createFolder(IFolder parent, String name);

  public IServerList createServerList();

  public IStarTeamUtil getStarTeamUtil();

  public IGUID createGUID(String sGuid);

  public IServer createServer(IServerInfo si);

  public IFile createFile(IFolder folder);

  public IStarTeamDiff createStarTeamDiff();

  public IProject createProject(IServer server, String sName, String sDescription);

  public IStarTeamClientOptions createOptions();

}
