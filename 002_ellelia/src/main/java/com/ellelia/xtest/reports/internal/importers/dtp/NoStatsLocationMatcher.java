/*
 * Adapts an IImportLocationMatcher to the ITestableInputLocationMatcher interface. Both
 * matchLocation overloads forward their arguments unchanged to the wrapped matcher and add one
 * extra trailing argument, which is always false. ExecutionViolationsJSONParser creates one of
 * these for each exception to resolve stack frame locations.
 */
package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.common.locations.ITestableInputLocationMatcher;
import com.ellelia.xtest.common.locations.LocationsException;

import java.util.List;
import java.util.Properties;

public class NoStatsLocationMatcher implements ITestableInputLocationMatcher{
  
  private final IImportLocationMatcher _wrappedMatcher; 
  
  public NoStatsLocationMatcher( IImportLocationMatcher toWrap ) {
    _wrappedMatcher = toWrap;
  }
  

  @Override
  public ITestableInput matchLocation( Properties storedLocation, boolean bAcceptModified ) throws LocationsException {
    // Exceptions thrown by the wrapped matcher propagate unchanged.
    return _wrappedMatcher.matchLocation( storedLocation, bAcceptModified, false );
  }

  @Override
  public ITestableInput matchLocation( ITestableInput originalInput, List<Long> storedHashSequence, String sRepoPath,
                                       String sBranch, boolean bAcceptModified ) throws LocationsException {
    return _wrappedMatcher.matchLocation( originalInput, storedHashSequence, sRepoPath, sBranch, bAcceptModified, false );
  }

}
