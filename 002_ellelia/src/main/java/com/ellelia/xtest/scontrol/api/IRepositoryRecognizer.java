package com.ellelia.xtest.scontrol.api;

/**
 * Recognizes the repository of a local path for one source control.
 */
public interface IRepositoryRecognizer {

  /**
   * @return <code>null</code> when the source control client is available, otherwise a message that
   *         tells why it is not
   */
  String checkAvailability();

  /**
   * @param sPath a local path
   * @param sProjectPath the path of the project that holds it
   * @return the repository of the path or <code>null</code> if the path is not controlled by this
   *         source control
   */
  RepositoryDescription recognizeRepository( String sPath, String sProjectPath ) throws SourceControlException;
}
