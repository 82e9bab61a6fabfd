package com.ellelia.xtest.coverage.xml;

import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TestReferencesReader extends DefaultHandler {

  private final ITestIdentifierService.ITestIdentifierAdapter _testIdentifierAdapter;
  private final Map<String, TestCaseIdentifier> _testCaseIds = new HashMap<String, TestCaseIdentifier>();

  public TestReferencesReader( ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter ) {
    _testIdentifierAdapter = testIdentifierAdapter;
  }

  @Override
  public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
    // Only Test elements are read; all other elements, and their attributes, are ignored.
    if( "Test".equals( qName ) ) {
      String testRef = attributes.getValue( "testRef" );
      // A missing testRef or id aborts the whole parse with a SAXException, while tCase and props
      // may be absent and pass through as null.
      if( testRef == null ) {
        throw new SAXException( "Test reference attribute not found" );
      }
      String testId = attributes.getValue( "id" );
      if( testId == null ) {
        throw new SAXException( "Test identifier attribute not found" );
      }
      testId = _testIdentifierAdapter.adapt( testId );
      String testCaseId = attributes.getValue( "tCase" );
      if( testCaseId != null ) {
        // the test case id is kept in adapted form, like the test id
        testCaseId = _testIdentifierAdapter.adapt( testCaseId );
      }
      String testProps = attributes.getValue( "props" );
      // Entries are keyed by testRef, so a later Test element with the same testRef replaces the
      // earlier one. The test id and tCase are both stored adapted.
      _testCaseIds.put( testRef, CoverageUtil.getWeakTestCaseIdentifier( testId, testCaseId, testProps ) );
    }
  }

  /**
   * Returns the live map rather than a copy.
   */
  public Map<String, TestCaseIdentifier> getTestCaseIds() {
    return _testCaseIds;
  }
}
