/*
 * Rebuilds execution violations from ExecViol elements during SAX parsing. The inherited reader
 * calls createViolation with the parsed location data. This class then reads category, test id,
 * optional test-case id, execution-environment properties and, when configured, the message from
 * the element's attributes. It hands them to a public factory method that subclasses override to
 * build richer violations. Test identifiers pass through an adapter that can be swapped before
 * reading.
 */
package com.ellelia.xtest.results.xml;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.IExecutionViolation;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.violations.ExecutionViolation;
import com.ellelia.xtest.results.xapi.xml.AbstractViolationReader;
import com.ellelia.xtest.results.xapi.xml.IExecutionViolationSAXReader;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;

import java.util.Map;
import java.util.Set;

/** Class reading execution violation from SAX event. */
public class ExecutionViolationReader extends AbstractViolationReader implements IExecutionViolationSAXReader {

  /**
   * Defaults to the identity adapter and is handed to each violation created after
   * setTestIdentifierAdapter is called, so it must be set before parsing to take effect.
   */
  protected ITestIdentifierService.ITestIdentifierAdapter _testIdentifierAdapter = ITestIdentifierService.IDENTITY_ADAPTER;

  /**
   * Must match whether the storage wrote msg; when true, an element without msg produces no
   * violation.
   */
  private final boolean _bReadMessage;

  /**
   * Constructor
   * @param bReadMessage set to true when reader is reading message from SAX elements
   */
  public ExecutionViolationReader( boolean bReadMessage ) {
    super( false );
    _bReadMessage = bReadMessage;
  }

  @Override
  public void setTestIdentifierAdapter( ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter ) {
    _testIdentifierAdapter = testIdentifierAdapter;
  }

  @Override
  public String getElementTagQName() {
    return "ExecViol"; //$NON-NLS-1$
  }

  @Override
  protected IViolation createViolation( Map<String,String> attributesMap,
                                        String sAnalyzerId,
                                        String sLanguageId,
                                        IResultLocation location ) {
    // A missing cat or testId attribute makes this return null, so the element is dropped rather
    // than read partially.
    final String sCategoryId = getString( "cat" ); //$NON-NLS-1$
    if( sCategoryId == null ) {
      return null;
    }
    final String sTestId = getString( "testId" ); //$NON-NLS-1$
    if( sTestId == null ) {
      return null;
    }
    // May be null, since the storage omits tcId when it equals testId.
    final String sTestCaseId = getString( "tcId" ); //$NON-NLS-1$
    final String sProperties = getString( "execEnv" ); //$NON-NLS-1$
    Set<String> properties = null;
    if( sProperties != null ) {
      // Splits with the storage's own delimiter, so the written and read property sets stay in
      // step.
      properties = XMLUtil.loadProperties( sProperties, ExecutionViolationStorage.PROPERTIES_DELIMITER );
    }
    String sMessage = null;
    if( _bReadMessage ) {
      sMessage = getString( "msg" ); //$NON-NLS-1$
      if( sMessage == null ) {
        return null;
      }
    }
    IViolation result =
      createViolation( attributesMap, sAnalyzerId, sLanguageId, location, sMessage, sTestId, sTestCaseId, properties,
                       sCategoryId );

    // testName is optional and is added as an attribute only when non-empty.
    String sTestName = getString( "testName" ); //$NON-NLS-1$
    if( UString.isNonEmpty( sTestName ) ) {
      result.addAttribute( "testName", sTestName ); //$NON-NLS-1$
    }

    return result;
  }

  /**
   * Public hook called by the method above; FunctionalViolationReader overrides it to build
   * functional violations from further attributes.
   */
  public IExecutionViolation createViolation( Map<String,String> attributesMap,
                                              String sAnalyzerId,
                                              String sLanguageId,
                                              IResultLocation location,
                                              String sMessage,
                                              String sTestId,
                                              String sTestCaseId,
                                              Set<String> properties,
                                              String sCategoryId ) {
    return new ExecutionViolation( sAnalyzerId, sLanguageId, location, sMessage, sTestId, sTestCaseId, properties,
                                   sCategoryId, _testIdentifierAdapter );
  }
}
