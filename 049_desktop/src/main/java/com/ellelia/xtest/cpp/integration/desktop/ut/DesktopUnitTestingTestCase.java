/*
 * Test case artifact carrying a name, an id and a location fixed at construction, plus a parent
 * suite attached later through setParentSuite. Attribute storage comes from
 * AbstractAttributedEntity. getRawId and getId both return the same stored id, and the author is
 * always null.
 */
package com.ellelia.xtest.cpp.integration.desktop.ut;

import com.ellelia.xtest.cpp.util.AbstractAttributedEntity;
import com.ellelia.xtest.testcases.api.ITest;
import com.ellelia.xtest.testcases.api.ITestLocation;
import com.ellelia.xtest.testcases.api.ITestSuite;

/**
 * Represents desktop unit testing provider test case result.
 *
 */
public class DesktopUnitTestingTestCase extends AbstractAttributedEntity implements ITest {

  public DesktopUnitTestingTestCase( String sName, String sTestId, ITestLocation testLocation) {
    _sName = sName;
    _sTestId = sTestId;
    _testLocation = testLocation;
  }
  
  /**
   * Until this is called, getParentSuite returns null.
   */
  public void setParentSuite(ITestSuite testSuite) {
    _testSuite = testSuite;
  }

  
  @Override
  public String getRawId() {
    return _sTestId;
  }

  
  //
  // ITestElement
  //
  public String getAuthor() {
    return null;
  }

  public String getId() {
    return _sTestId;
  }


  public String getName() {
    return _sName;
  }


  //
  // ITestArtifact
  //
  public ITestSuite getParentSuite() {
    return _testSuite;
  }


  //
  // ITest
  //
  public ITestLocation getTestLocation() {
    return _testLocation;
  }


  //
  // PRIVATE
  //
  private final String _sName;
  private final String _sTestId;
  private final ITestLocation _testLocation;
  private ITestSuite _testSuite = null;
  
}
