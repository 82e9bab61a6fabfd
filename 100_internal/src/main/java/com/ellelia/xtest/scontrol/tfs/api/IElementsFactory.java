package com.ellelia.xtest.scontrol.tfs.api;

/**
 * Entry point of the TFS SDK bridge: creates the elements through which the source control talks
 * to Team Foundation Server.
 */
public interface IElementsFactory {

  /**
   * @return the local workstation (its workspaces known from the local cache)
   */
  IWorkstation getWorkstation();

  /**
   * @return a (not yet authenticated) connection to the team project collection at the given URL
   */
  ITeamProjectCollection getTeamProjectCollection( String sUrl, String sUser, String sPassword );
}
