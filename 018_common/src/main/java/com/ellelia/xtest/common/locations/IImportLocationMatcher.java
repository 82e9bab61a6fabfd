package com.ellelia.xtest.common.locations;

import com.ellelia.xtest.common.api.ITestableInput;

import java.util.List;
import java.util.Properties;

/**
 * Location matcher of results imported from the report server, which keeps statistics of the
 * matched inputs.
 */
public interface IImportLocationMatcher extends ITestableInputLocationMatcher {

  /**
   * As {@link #matchLocation(Properties, boolean)}; with <code>bUpdateStatistics</code> the match
   * is counted.
   */
  ITestableInput matchLocation( Properties storedLocation, boolean bAcceptModified, boolean bUpdateStatistics )
    throws LocationsException;

  /**
   * As {@link #matchLocation(ITestableInput, List, String, String, boolean)}; with
   * <code>bUpdateStatistics</code> the match is counted.
   */
  ITestableInput matchLocation( ITestableInput originalInput, List<Long> hashes, String sRepositoryPath, String sBranch,
                                boolean bAcceptModified, boolean bUpdateStatistics ) throws LocationsException;

  /** Removes the input of the branch from the statistics. */
  void removeFromStatistics( ITestableInput input, String sBranch );

  /** @return the reference id of the location */
  String getReferenceId( ILocationAttributes locationAttributes );
}
