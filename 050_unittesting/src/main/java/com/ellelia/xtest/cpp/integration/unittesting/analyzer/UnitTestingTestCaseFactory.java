/*
 * Builds UnitTestingTestCase objects and a shared tree of UnitTestingTestSuite nodes from fully
 * qualified test names. The constructor takes a regex separator from preferences, or the default
 * that matches "::" or ".". getTestCase splits an identifier with it and uses the last part as the
 * test name. It then walks or creates one suite per remaining part, reusing root suites kept in a
 * map and child suites found among a parent's tests, so identifiers with a shared prefix end up in
 * the same suites.
 */
package com.ellelia.xtest.cpp.integration.unittesting.analyzer;

import com.ellelia.xtest.cpp.integration.unittesting.UnitTestingTestCase;
import com.ellelia.xtest.cpp.integration.unittesting.UnitTestingTestSuite;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.testcases.api.ITestArtifact;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

/**
 * Utility class that creates test suite tree.
 */
public class UnitTestingTestCaseFactory
{

  /** Collection of root test suite (key is test suite name) */
  private Map<String, UnitTestingTestSuite> _rootTestSuites = new HashMap<String,UnitTestingTestSuite>();

  /**
   * Used as a regular expression by String.split, not as a literal.
   */
  private String _sTestSuiteSeparator = null;

  private static final String TEST_SUITE_SEPARATOR = "(::|\\.)";

  private static final String UNKNOW_TEST_SUITE_NAME = "unknown";

  /**
   * Retrieves separator to build test suite structure
   */
  public UnitTestingTestCaseFactory( IResultsServiceContext context ) {
    // Used as-is when not blank; an invalid pattern only shows up later in getTestCase as a logged
    // error and a null result.
    _sTestSuiteSeparator = context.getPreferences().getProperty("cpptest.untitesting.testsuite.name.separator");

    if( UString.isEmptyStringTrimmed( _sTestSuiteSeparator ) ) {
      _sTestSuiteSeparator = TEST_SUITE_SEPARATOR;
    }
  }

  /**
   * Makes {@link UnitTestingTestCase} object from given test case identifier.
   * @param sTestCaseIdentifier test case identifier (fully qualified test case
   * name)
   * @return built test case.
   */
  public UnitTestingTestCase getTestCase( String sTestCaseIdentifier )
  {
    // With the default separator, "ns::Suite.test" splits into ns, Suite and test, giving test
    // case "test" in suite Suite under root ns.
    if( UString.isEmptyStringTrimmed( sTestCaseIdentifier ) ) {
      return null;
    }

    String sTestCaseName = null;
    String[] asElements = null;

    try {
      asElements = sTestCaseIdentifier.split( _sTestSuiteSeparator );
    } catch( PatternSyntaxException e ) {
      Logger.getLogger().error( "Failed to split test case identifier for given separator string: " + _sTestSuiteSeparator );
      return null;
    }

    // split drops trailing empty strings, so "A::" yields only "A", which becomes the test name
    // with no suite; "A:: " ends in a blank part and is rejected.
    if( asElements.length > 0 && !UString.isEmptyStringTrimmed( asElements[asElements.length - 1] ) ) {
      sTestCaseName = asElements[asElements.length - 1];

      // Cleared so the suite loop below skips it.
      asElements[asElements.length - 1] = null;
    }

    if( sTestCaseName == null ) {
      Logger.getLogger().error( "Can't extract test case name from: " + sTestCaseIdentifier );
      return null;
    }

    UnitTestingTestSuite testSuite = null;
    for( String testSuiteName : asElements ) {
      // Skips empty parts left by leading or doubled separators, e.g. the first part of "::A::t".
      if( !UString.isEmptyStringTrimmed( testSuiteName ) ) {
        if( testSuite != null ) {
          ITestArtifact[] aTests = testSuite.getTests();
          UnitTestingTestSuite tmpTestSuite = null;
          for( ITestArtifact test : aTests ) {
            if( (test instanceof UnitTestingTestSuite) && test.getName().equals( testSuiteName ) ) {
              tmpTestSuite = (UnitTestingTestSuite)test;
              break;
            }
          }

          if( tmpTestSuite == null ) {
            // A suite created here is linked both ways, so later identifiers find it through
            // getTests.
            tmpTestSuite = new UnitTestingTestSuite( testSuiteName, testSuiteName );
            testSuite.addTestCase( tmpTestSuite );
            tmpTestSuite.setParentTestSuite( testSuite );
          }

          testSuite = tmpTestSuite;
        } else {
          testSuite = _rootTestSuites.get( testSuiteName );

          if( testSuite == null ) {
            testSuite = new UnitTestingTestSuite( testSuiteName, testSuiteName );
            _rootTestSuites.put( testSuiteName, testSuite );
          }
        }
      }
    }

    // The second argument keeps the full identifier.
    UnitTestingTestCase testCase = new UnitTestingTestCase( sTestCaseName, sTestCaseIdentifier );

    if( testSuite == null ) {
      // Without suite parts, each call gets a fresh "unknown" suite that is not stored in the root
      // map, so such test cases do not share a parent.
      testSuite = new UnitTestingTestSuite( UNKNOW_TEST_SUITE_NAME, UNKNOW_TEST_SUITE_NAME );
    }
    testCase.setParentSuite( testSuite );

    return testCase;
  }
}
