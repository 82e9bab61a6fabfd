package com.ellelia.xtest.common.locations;

import com.ellelia.xtest.common.api.ITestableInput;

import java.util.List;
import java.util.Properties;

/**
 * Finds the testable input of the current workspace that a stored location refers to.
 */
public interface ITestableInputLocationMatcher {

  /**
   * @param storedLocation the stored location
   * @param bAcceptModified whether a file whose contents changed since is accepted
   * @return the matching input
   * @throws LocationsException if no input matches
   */
  ITestableInput matchLocation( Properties storedLocation, boolean bAcceptModified ) throws LocationsException;

  /**
   * @param originalInput the input as it was stored
   * @param hashes the hashes of the lines of the stored file
   * @param sRepositoryPath the path of the file in its repository, may be <code>null</code>
   * @param sBranch the branch of the file, may be <code>null</code>
   * @param bAcceptModified whether a file whose contents changed since is accepted
   * @return the matching input
   * @throws LocationsException if no input matches
   */
  ITestableInput matchLocation( ITestableInput originalInput, List<Long> hashes, String sRepositoryPath, String sBranch,
                                boolean bAcceptModified ) throws LocationsException;
}
