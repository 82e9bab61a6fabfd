package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.locations.ITestableInputLocationMatcher;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.locations.LocationsException;

import java.util.List;
import java.util.Properties;

/**
 * Location matcher that takes the stored locations as they are: each stored location gives the
 * testable input it describes.
 */
public class DefaultLocationMatcher implements ITestableInputLocationMatcher {

  public DefaultLocationMatcher() {}

  @Override
  public ITestableInput matchLocation( Properties storedLocation, boolean bAcceptModified ) throws LocationsException {
    // Every stored location is taken as is; bAcceptModified is not consulted.
    return LocationUtil.createTestableInput( storedLocation );
  }

  @Override
  public ITestableInput matchLocation( ITestableInput originalInput, List<Long> hashes, String sRepositoryPath,
    String sBranch, boolean bAcceptModified ) throws LocationsException {
    // Hashes, repository path and branch are ignored, and the original input is returned
    // unchanged.
    return originalInput;
  }

}
