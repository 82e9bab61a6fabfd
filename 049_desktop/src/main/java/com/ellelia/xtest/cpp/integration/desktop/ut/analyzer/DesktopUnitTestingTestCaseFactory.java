package com.ellelia.xtest.cpp.integration.desktop.ut.analyzer;

import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.integration.desktop.ut.DesktopUnitTestingTestCase;
import com.ellelia.xtest.cpp.integration.desktop.ut.DesktopUnitTestingTestSuite;
import com.ellelia.xtest.cpp.integration.desktop.ut.DesktopUnitTestingUtil;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.testcases.api.ITestArtifact;
import com.ellelia.xtest.testcases.api.ITestLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

/**
 * Class responsible for creating/assembling test cases/test suites objects
 * for test cases defined by user.
 */
public class DesktopUnitTestingTestCaseFactory {

  /**
   * Root test suites, keyed by suite name optionally prefixed with the project name.
   */
  private Map<String/*root test suite id*/, DesktopUnitTestingTestSuite> _rootTestSuites = 
    new HashMap<String, DesktopUnitTestingTestSuite>();  

  /**
   * Read from preferences but never used for splitting; getTestCase always splits on
   * TEST_SUITE_SEPARATOR.
   */
  private String  _sTestSuiteSeparator = null;
  /**
   * Regex matching either "::" or ".", so "A::B.test" splits into A, B and test.
   */
  private static final String TEST_SUITE_SEPARATOR =  "(::|\\.)";
  private static final String UNKNOW_TEST_SUITE_NAME = "unknown";
  
  public DesktopUnitTestingTestCaseFactory(IResultsServiceContext context) {
    // An empty or whitespace-only preference falls back to the default separator.
    _sTestSuiteSeparator = context.getPreferences().getProperty("cpptest.untitesting.testsuite.name.separator");
    if (UString.isEmptyStringTrimmed(_sTestSuiteSeparator)) {
        _sTestSuiteSeparator = TEST_SUITE_SEPARATOR;
    }
  }  
  
  /**
   * Creates/assembles test case and test suite objects for test case results
   * produced by analyzer. Also assigns locations to the created objects.
   *
   * @param sTestCaseIdentifier test case identifier from test results
   * @param sTestId test ID from results
   * @param testLoc test location extracted from results
   * @return a test case instance with assigned parent suite/suites
   */
  public DesktopUnitTestingTestCase getTestCase(String sTestCaseIdentifier, 
                                                   String sTestId, 
                                                   ITestLocation testLoc) {
    // Blank identifiers yield null, not a test case.
    if (UString.isEmptyStringTrimmed(sTestCaseIdentifier)) {
      return null;
    }
    
    String sProviderPrefix = DesktopUnitTestingUtil.extractProviderPrefix(sTestCaseIdentifier);
    if (sProviderPrefix != null) {
      // The provider prefix is stripped before splitting so it does not become a suite name.
      sTestCaseIdentifier = DesktopUnitTestingUtil.removeProviderPrefix(sTestCaseIdentifier);      
    } 

    String sTestCaseName = null;
    String[] asElements = null;
    try {
      asElements = sTestCaseIdentifier.split(TEST_SUITE_SEPARATOR);
    } catch (PatternSyntaxException e) {
      Logger.getLogger().error("Failed to split test case identifier for given separator string: " + TEST_SUITE_SEPARATOR);
      return null;
    }
    
    // The last segment is the test case name; it is nulled in place so the suite loop below skips
    // it. A trailing separator such as "A::" leaves a blank last segment and the identifier is
    // rejected.
    if (asElements.length > 0 && !UString.isEmptyStringTrimmed(asElements[asElements.length - 1])) {
      sTestCaseName = asElements[asElements.length - 1];
      asElements[asElements.length - 1] = null;
    }
    
    if (sTestCaseName == null) {
      Logger.getLogger().error("Can't extract test case name from: " + sTestCaseIdentifier);
      return null;
    }
    
    DesktopUnitTestingTestSuite testSuite = null;
    // Empty segments from leading or doubled separators, e.g. "::A::t", are skipped without
    // creating a suite.
    for (String tsName : asElements) {
      
      if (UString.isEmptyStringTrimmed(tsName)) {
        continue;
      }
      
      // Nested suites are found by name among the parent's children so repeated identifiers reuse
      // one tree; the lookup is a linear scan.
      if (testSuite != null) {
        ITestArtifact[] aTests = testSuite.getTests();
        DesktopUnitTestingTestSuite tmpTestSuite = null;
        for (ITestArtifact test : aTests) {
          if (test instanceof DesktopUnitTestingTestSuite && test.getName().equals(tsName) ) {
            tmpTestSuite = (DesktopUnitTestingTestSuite)test;
            break;
          }
        }

        if (tmpTestSuite == null) {
          tmpTestSuite = new DesktopUnitTestingTestSuite(tsName, 
                                                            DesktopUnitTestingUtil.addProviderPrefix(tsName),
                                                            testLoc);
          testSuite.addTestCase(tmpTestSuite);
          tmpTestSuite.setParentTestSuite(testSuite);
        }
        testSuite = tmpTestSuite;
      } else {
        String sProject = null;
        if (testLoc != null && testLoc.getInput() instanceof IProjectFileTestableInput) {
          sProject = ((IProjectFileTestableInput)testLoc.getInput()).getProjectName();
        }

        // construct a suite id by combining project name with suite name:
        String rootTsId = (sProject != null ? (sProject + ':') : "") + tsName;

        testSuite = _rootTestSuites.get(rootTsId);
        if (testSuite == null) {
          // Root suites get a location that points at line 1 of the first test case's input rather
          // than the test case's own range.
          testSuite = new DesktopUnitTestingTestSuite(tsName, 
                                                          DesktopUnitTestingUtil.addProviderPrefix( rootTsId ), 
                                                          testLoc != null ? adaptToTestSuiteLocation( testLoc ) : null);
          // Map name defined in project scope with test suite
          _rootTestSuites.put(rootTsId, testSuite);
        }        
      }            
    }
    
    DesktopUnitTestingTestCase testCase = new DesktopUnitTestingTestCase(sTestCaseName, sTestId, testLoc);
    // Identifiers with no suite part, e.g. "test", get a fresh "unknown" suite each call; these
    // are not cached and not shared.
    if (testSuite == null) {
      testSuite = new DesktopUnitTestingTestSuite(UNKNOW_TEST_SUITE_NAME, 
                                                     DesktopUnitTestingUtil.addProviderPrefix(UNKNOW_TEST_SUITE_NAME), 
                                                     null);
    }

    testSuite.addTestCase(testCase);
    testCase.setParentSuite(testSuite);
    
    return testCase;
  } 

  /**
   * Wraps a test case location so it keeps the input but reports the fixed range 1:1 to 1:1.
   * testCaseLocation must not be null; callers pass no location when testLoc is null.
   */
  private static ITestLocation adaptToTestSuiteLocation(final ITestLocation testCaseLocation) {
    return new ITestLocation() {
      @Override
      public ISourceRange getSourceRange() {
        return new ISourceRange() {
          public int getStartLine() {
            return 1;
          }
          public int getStartLineOffset() {
            return 1;
          }
          public int getEndLine() {
            return 1;
          }
          public int getEndLineOffset() {
            return 1;
          }
        };
      }
      @Override      
      public ITestableInput getInput() {
        return testCaseLocation.getInput();
      }
    };
  }


}
