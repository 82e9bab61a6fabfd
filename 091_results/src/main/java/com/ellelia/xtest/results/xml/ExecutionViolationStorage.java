/*
 * Writes execution violations as ExecViol elements and supplies the matching SAX reader. Both
 * streaming store methods reject other result types, build one attribute map in
 * createAttributesMap, write it, then call storeChildElements before closing the element.
 * Subclasses such as FunctionalViolationStorage override getTagName, isStoreMessage,
 * getViolationReader and storeSharedViolationAttributes to change the tag, the reader and the
 * extra attributes. The message flag is passed to the reader, so reading expects msg exactly when
 * storing writes it.
 */
package com.ellelia.xtest.results.xml;

import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.IExecutionViolation;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.xapi.ResultsException;
import com.ellelia.xtest.results.xapi.xml.IResultSAXReader;
import com.ellelia.xtest.results.xapi.xml.IViolationSAXReader;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class used to store execution violations.
 */
public class ExecutionViolationStorage extends AbstractViolationStorage {

  private static final int VERSION = 1;

  /**
   * Package-visible so ExecutionViolationReader splits execEnv with the same character used to
   * join it here.
   */
  static final char PROPERTIES_DELIMITER = ';';

  @Override
  public String getFactoryId() {

    return "com.ellelia.xtest.checkers.api.execution.factory"; //$NON-NLS-1$
  }

  /**
   * Also passed into the reader by getViolationReader, which keeps the written and the expected
   * msg attribute in step.
   */
  protected boolean isStoreMessage() {
    return true;
  }

  @Override
  public void storeAdditionalAttributes( IResult result, Map attributesMap, IParasoftServiceContext context ) {}

  /**
   * @see com.ellelia.xtest.results.xapi.xml.IResultXmlStorage#getResultId()
   */
  @Override
  public String getResultId() {
    return "IExecutionViolation"; //$NON-NLS-1$
  }

  /**
   * @see com.ellelia.xtest.results.xapi.xml.IResultXmlStorage#getVersion()
   */
  @Override
  public int getVersion() {
    // the latest XML version is used
    return VERSION;
  }

  /**
   * @see com.ellelia.xtest.results.xapi.xml.IResultXmlStorage#isCompatible(int)
   */
  @Override
  public boolean isCompatible( int xmlVersion ) {
    boolean bCompatible = true;
    // Any version up to VERSION is compatible, e.g. 1 yields true and 2 yields false.
    if( xmlVersion > getVersion() ) {
      // this Java version is older - there may be newer attributes introduced in
      // XML
      bCompatible = false;
    }
    return bCompatible;
  }

  /**
   * @see com.ellelia.xtest.results.xml.AbstractViolationStorage#getTagName()
   */
  @Override
  public String getTagName() {
    return "ExecViol"; //$NON-NLS-1$
  }

  @Override
  public String getTagName( int xmlVersion ) {
    return "ExecViol"; //$NON-NLS-1$
  }

  @Override
  public IViolationSAXReader getViolationReader( int xmlVersion ) {
    // Creates a new reader per call, so per-reader state such as the test identifier adapter is
    // not shared between parses.
    return new ExecutionViolationReader( isStoreMessage() );
  }

  @Override
  public IResultSAXReader getReader( int xmlVersion ) {
    // Delegates so that a subclass overriding getViolationReader also changes what getReader
    // returns.
    return getViolationReader( xmlVersion );
  }

  @Override
  public Element store( IViolation violation, Document doc ) throws ResultsException {

    // No DOM element is produced for execution violations; only the streaming store methods write
    // them.
    return null;
  }

  @Override
  public void store( IViolation result, XMLStreamWriter xmlw, IParasoftServiceContext context )
    throws ResultsException {
    if( !(result instanceof IExecutionViolation) ) {
      throw new ResultsException( "Result of illegal instance received." ); //$NON-NLS-1$
    }
    IExecutionViolation violation = (IExecutionViolation)result;

    // On this path storeSharedViolationAttributes receives null for both the locations manager and
    // the context; the context only reaches storeChildElements.
    Map<String,Object> attributesMap = createAttributesMap( violation, null, null );

    try {
      xmlw.writeStartElement( getTagName() );
      XMLUtil.writeElementAttributes( xmlw, attributesMap );
      // All attributes must be written before any child element starts, so children are stored
      // after writeElementAttributes and before the element is closed.
      storeChildElements( violation, null, xmlw, context );
      xmlw.writeEndElement();
    }
    catch( XMLStreamException xmlse ) {
      throw new ResultsException( xmlse );
    }
  }

  @Override
  public void store( final IViolation violation,
                     ILocationsManager locsManager,
                     XMLStreamWriter xmlw,
                     Map attributesMap,
                     String sMasterAnalyzerId,
                     IParasoftServiceContext ctx ) throws ResultsException {
    if( !(violation instanceof IExecutionViolation) ) {
      throw new ResultsException( "Result of illegal instance received." ); //$NON-NLS-1$
    }
    IExecutionViolation execViol = (IExecutionViolation)violation;

    Map<String,Object> attrMap = createAttributesMap( execViol, locsManager, ctx );
    if( attributesMap != null ) {
      // Caller-supplied entries are copied last and win over computed ones, e.g. a caller's cat
      // value replaces the violation's category.
      attrMap.putAll( attributesMap );
    }

    try {
      xmlw.writeStartElement( getTagName() );
      XMLUtil.writeElementAttributes( xmlw, attrMap );
      storeChildElements( execViol, locsManager, xmlw, ctx );
      xmlw.writeEndElement();
    }
    catch( XMLStreamException xmlse ) {
      throw new ResultsException( xmlse );
    }
  }

  //
  // PRIVATE METHODS
  //

  private Map<String,Object> createAttributesMap( IExecutionViolation violation,
                                                  ILocationsManager locsManager,
                                                  IParasoftServiceContext ctx ) {
    Map<String,Object> map = new HashMap<String,Object>();

    // categoryId
    map.put( "cat", violation.getCategoryId() ); //$NON-NLS-1$
    // testId
    String sTestId = violation.getTestId();
    map.put( "testId", sTestId ); //$NON-NLS-1$
    // testCaseId
    String sTestCaseId = violation.getTestCaseId();
    // The test-case id is written only when present and different from testId; testId T1 with tcId
    // T1 writes no tcId attribute.
    if( sTestCaseId != null && !sTestCaseId.equals( sTestId ) ) {
      map.put( "tcId", sTestCaseId ); //$NON-NLS-1$
    }
    if( isStoreMessage() ) {
      // message
      map.put( "msg", violation.getMessage() ); //$NON-NLS-1$
    }
    // properties
    Set<String> props = violation.getProperties();
    // execEnv is added only when storeProperties returns a string.
    String sProps = XMLUtil.storeProperties( props, PROPERTIES_DELIMITER );
    if( sProps != null ) {
      map.put( "execEnv", sProps ); //$NON-NLS-1$
    }

    // location data and attribute map
    storeSharedViolationAttributes( violation, locsManager, map, ctx );

    return map;
  }

  /**
   * Empty hook invoked by both streaming store methods while the element is still open, so
   * anything written here nests inside it.
   */
  protected void storeChildElements( IExecutionViolation violation,
                                     ILocationsManager locsManager,
                                     XMLStreamWriter xmlw,
                                     IParasoftServiceContext ctx ) throws ResultsException, XMLStreamException {}

}
