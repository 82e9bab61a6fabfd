/*
 * Test suite artifact holding a name, an id, a location and an unordered set of child artifacts; a
 * parent suite can be attached after construction. Its id depends on that parent: a root suite
 * returns its raw id, and a nested one prefixes the parent's id.
 */
package com.ellelia.xtest.cpp.integration.desktop.ut;

import com.ellelia.xtest.cpp.util.AbstractAttributedEntity;
import com.ellelia.xtest.testcases.api.ITestArtifact;
import com.ellelia.xtest.testcases.api.ITestLocation;
import com.ellelia.xtest.testcases.api.ITestSuite;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents desktop unit testing provider test suite result
 *
 */
public class DesktopUnitTestingTestSuite extends AbstractAttributedEntity implements ITestSuite {
  
  
  public DesktopUnitTestingTestSuite( String sName, String sId, ITestLocation testLoc) {
    _sName = sName;
    _sId = sId;
    _testLoc = testLoc;
  }
  
  
  /**
   * Children are stored in a HashSet, so adding an equal artifact twice keeps one, and getTests
   * returns them in no fixed order.
   */
  public void addTestCase(ITestArtifact testCase) {
    _testCases.add( testCase );
  }
  

  @Override
  public String getAuthor() {
    return null;
  }


  @Override
  public String getId() {
    if( _parentTestSuite != null ) {
      return  _parentTestSuite.getId() + ":" + ":" + DesktopUnitTestingUtil.removeProviderPrefix( _sId );
    }
    else {
      return _sId;
    }
  }
  
  
  @Override
  public String getName() {
    return _sName;
  }
  

  //
  // ITestArtifact  
  //
  public void setParentTestSuite( ITestSuite testSuite ) {
    _parentTestSuite = testSuite;
  }


  @Override
  public ITestSuite getParentSuite() {
    return _parentTestSuite;
  }
  
  
  //
  // ITestSuite
  //
  @Override
  public ITestLocation getTestLocation() {
    return _testLoc;
  }


  @Override
  public ITestArtifact[] getTests() {
    // Builds a new array on each call, so callers cannot alter the stored set through it.
    return _testCases.toArray( new ITestArtifact[_testCases.size()] );
  }

  //
  // PRIVATE
  //
  private Set<ITestArtifact> _testCases = new HashSet<ITestArtifact>();
  
  private final String _sName;
  private final String _sId;
  
  private ITestSuite _parentTestSuite = null;
  private ITestLocation _testLoc = null;
}
