/*
 * Wraps a test artifact as a location owner: input and source range come from the artifact's test
 * location, or null when it has none, and attributes are read from and written to the artifact
 * itself.
 */
package com.ellelia.xtest.results.locations;

import com.ellelia.xtest.common.api.IAttributedEntity;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.testcases.api.ITestArtifact;
import com.ellelia.xtest.testcases.api.ITestLocation;

final class TestLocationOwner implements ILocationOwner
{
  private final ITestArtifact _test;

  TestLocationOwner( ITestArtifact test )
  {
    _test = test;
  }

  public IAttributedEntity getProcessedEntity()
  {
    return _test;
  }

  public ITestableInput getTestableInput()
  {
    ITestLocation testLocation = _test.getTestLocation();
    if( testLocation == null ) {
      return null;
    }
    return testLocation.getInput();
  }

  public ISourceRange getSourceRange()
  {
    ITestLocation testLocation = _test.getTestLocation();
    if( testLocation == null ) {
      return null;
    }
    return testLocation.getSourceRange();
  }

  public String getAttribute( String sName )
  {
    return _test.getAttribute( sName );
  }

  /**
   * Writes through to the artifact, so a later getAttribute on any owner wrapping the same test
   * sees the value.
   */
  public void addAttribute( String sName, String sValue )
  {
    _test.addAttribute( sName, sValue );
  }
}
