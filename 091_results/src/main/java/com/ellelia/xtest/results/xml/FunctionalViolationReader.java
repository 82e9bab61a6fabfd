/*
 * Reads FuncViol elements into functional test violations. It reuses the execution-violation
 * parsing of its parent, which checks the common attributes and then calls the overridden
 * createViolation. That override reads the functional attributes, resolves traffic details through
 * an optional traffic reader, and passes everything to a protected factory that subclasses can
 * replace. It also builds the source range from line and offset attributes, falling back to a
 * single line when no start line is stored.
 */
package com.ellelia.xtest.results.xml;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.IExecutionViolation;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.ITrafficDetails;
import com.ellelia.xtest.results.violations.FunctionalTestViolation;
import com.ellelia.xtest.results.xapi.xml.IFunctionalViolationSAXReader;

import java.util.Map;
import java.util.Set;

public class FunctionalViolationReader extends ExecutionViolationReader implements IFunctionalViolationSAXReader {

  /**
   * Stays null until setTrafficReader is called; without it every violation gets null traffic
   * details, even when tfcRef is present.
   */
  private ResultTrafficReader _trafficReader = null;

  /**
   * Constructor
   * @param bReadMessage set to true when reader is reading message from SAX elements
   */
  public FunctionalViolationReader( boolean bReadMessage ) {
    super( bReadMessage );
  }

  @Override
  public void setTrafficReader( ResultTrafficReader trafficReader ) {
    _trafficReader = trafficReader;
  }

  @Override
  public String getElementTagQName() {
    return "FuncViol"; //$NON-NLS-1$
  }

  @Override
  public IExecutionViolation createViolation( Map<String,String> attributesMap,
                                              String sAnalyzerId,
                                              String sLanguageId,
                                              IResultLocation location,
                                              String sMessage,
                                              String sTestId,
                                              String sTestCaseId,
                                              Set<String> properties,
                                              String sCategoryId ) {
    // tfcRef may be absent; its value, null included, is passed to the traffic reader as read.
    final String sTrafficRef = getString( "tfcRef" ); //$NON-NLS-1$
    ITrafficDetails trfDet = null;

    if( _trafficReader != null ) {
      trfDet = _trafficReader.getTrafficDetails( sTrafficRef );
    }

    final String sViolationDetails = getString( "violationDetails" ); //$NON-NLS-1$
    final String sPageDescription = getString( "pageDescription" ); //$NON-NLS-1$
    final String sToolSource = getString( "toolSource" ); //$NON-NLS-1$
    final boolean isFatal = getBoolean( "fatal" ); //$NON-NLS-1$
    final String sLinkableID = getString( "linkableId" ); //$NON-NLS-1$

    return createViolation( sAnalyzerId, sLanguageId, location, sMessage, sTestId, sTestCaseId, properties, sCategoryId,
                            sViolationDetails, sPageDescription, sToolSource, isFatal, sLinkableID, trfDet );
  }

  /**
   * Protected so subclasses can return another violation type while keeping the attribute parsing
   * above; the test identifier adapter from the parent is passed on.
   */
  protected IExecutionViolation createViolation( String sAnalyzerId,
                                                 String sLanguageId,
                                                 IResultLocation location,
                                                 String sMessage,
                                                 String sTestId,
                                                 String sTestCaseId,
                                                 Set<String> properties,
                                                 String sCategoryId,
                                                 String sViolationDetails,
                                                 String sPageDescription,
                                                 String sToolSource,
                                                 boolean isFatal,
                                                 String sLinkableID,
                                                 ITrafficDetails trfDet ) {
    return new FunctionalTestViolation( sAnalyzerId, sLanguageId, location, sMessage, sTestId, sTestCaseId, properties,
                                        sCategoryId, sViolationDetails, sPageDescription, sToolSource, isFatal,
                                        sLinkableID, trfDet, _testIdentifierAdapter );
  }

  @Override
  protected ISourceRange getSourceRange( Map<String,String> attributesMap, String locPrefix ) {
    // Every position attribute defaults to -1 when missing.
    final int iStartLine =
      XMLUtil.getInt( "startLn", -1, attributesMap ); //$NON-NLS-1$
    final int iStartOffset =
      XMLUtil.getInt( "startPos", -1, attributesMap ); //$NON-NLS-1$
    final int iEndLine =
      XMLUtil.getInt( "endLn", -1, attributesMap ); //$NON-NLS-1$
    final int iEndOffset =
      XMLUtil.getInt( "endPos", -1, attributesMap ); //$NON-NLS-1$
    final int iLine =
      XMLUtil.getInt( "ln", -1, attributesMap ); //$NON-NLS-1$
    int startLine = iStartLine;
    int endLine = iEndLine;
    // no range stored - fall back to the single line
    if( startLine == -1 ) {
      startLine = iLine;
      endLine = iLine;
    }
    return new SourceRange( startLine, iStartOffset, endLine, iEndOffset );
  }

}
