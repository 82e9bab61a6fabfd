package com.ellelia.xtest.scontrol.tfs.api;

/**
 * A connection to a team project collection.
 */
public interface ITeamProjectCollection {

  /**
   * Authenticates the connection (the first call to the server).
   */
  void ensureAuthenticated();

  /**
   * Closes the connection.
   */
  void close();

  /**
   * @return the version control client of the collection
   */
  IVersionControlClient getVersionControlClient();

  /**
   * @return the name of the authenticated user
   */
  String getAuthenticatedUser();
}
