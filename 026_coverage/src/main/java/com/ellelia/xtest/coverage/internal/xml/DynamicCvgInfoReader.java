package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The reader of dynamic coverage info (coverage results).
 */
public class DynamicCvgInfoReader extends AbstractDynamicCvgInfoReader {

  /**
   * The map of {@link TestCaseIdentifier} objects.
   */
  protected Map<String, TestCaseIdentifier>         _testsReferences       = null;

  /**
   * Defaults to the identity adapter, so ids pass through unchanged unless another adapter is set.
   */
  private ITestIdentifierService.ITestIdentifierAdapter _testIdentifierAdapter = ITestIdentifierService.IDENTITY_ADAPTER;

  /**
   * Creates a new {@code DynamicCvgInfoReader} with the specified Coverage type ID and testable input.
   *
   * @param sCvgTypeId The coverage type ID.
   * @param responder  The {@code ITestableInput} object. Cannot be {@code null}.
   */
  public DynamicCvgInfoReader( String sCvgTypeId, ITestableInput responder ) {
    super( sCvgTypeId, responder );
  }

  /**
   * Sets test identifiers adapter.
   *
   * @param testIdentifierAdapter Test identifiers adapter.
   */
  public void setIdentifiersAdapter(final ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter) {
    this._testIdentifierAdapter = testIdentifierAdapter;
  }

  /**
   * Sets the map of {@link TestCaseIdentifier} objects.
   *
   * @param testsReferences The map to set.
   */
  public void setTestsReferences( Map<String, TestCaseIdentifier> testsReferences ) {
    _testsReferences = testsReferences;
  }

  @Override
  protected TestCaseIdentifier getTestCaseIdentifier( Attributes attributes ) throws SAXException {
    String sTestId = attributes.getValue( "test" );
    String sTestCaseId = attributes.getValue( "tCase" );
    String sProperties = attributes.getValue( "props" );
    // The "test" attribute is mandatory; "tCase" and "props" may be missing and stay null.
    if( sTestId == null ) {
      throw new SAXException( Messages.WRONG_XML_MESSAGE + "test" );
    }

    // Test and test case ids are adapted before the identifier is built; properties are passed on
    // unchanged.
    sTestId = _testIdentifierAdapter.adapt(sTestId);
    if( sTestCaseId != null ) {
      sTestCaseId = _testIdentifierAdapter.adapt(sTestCaseId);
    }
    return CoverageUtil.getWeakTestCaseIdentifier( sTestId, sTestCaseId, sProperties );
  }

}
