package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.suppressions.SuppressionsUtil;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

/**
 *  Provides basic implementation for {@link IStorableSuppression} interface
 */
public abstract class ShareSuppression extends AbstractStorableSuppression implements IStorableSuppression {

  /**
   * Null until initialize or load. The getters below dereference it, so they need an initialized
   * suppression.
   */
  private TestResultData _resultData = null;

  /**
   * The same limit CodingStandardSuppression's filter passes to hasTooManyAsterisks.
   */
  private static final int _MAX_ASTERISKS = 5;

  protected ShareSuppression( IPathContext context ) {
    super( context );
  }

  protected ShareSuppression( IPathContext context, TestResultData resultData, String sReason, String sUser,
      long lDate ) {
    // Uses the context-only constructor on purpose. The four-argument base constructor would mark
    // the suppression initialized, and the initialize call below would then return early, leaving
    // _resultData null.
    super( context );
    initialize( resultData, sReason, sUser, lDate );
  }

  /**
   * Returns true to keep the violation, which is the inverse of a match. When either message has
   * more '*' than the limit allows, only an exact equal match suppresses.
   */
  protected boolean getFilter( String sSuppressionMessage, String sViolationMessage ) {
    if( sViolationMessage != null && sSuppressionMessage != null
        && ( SuppressionsUtil.hasTooManyAsterisks( sViolationMessage, _MAX_ASTERISKS ) || SuppressionsUtil.hasTooManyAsterisks(
            sSuppressionMessage, _MAX_ASTERISKS ) ) ) {
      return !sViolationMessage.equals( sSuppressionMessage );
    }
    return !UString.wildcardMatch( sViolationMessage, sSuppressionMessage );
  }

  ///////////////////////////////////////////////////////////////////////////////
  //  Implements methods of IStorableSuppression interface
  ///////////////////////////////////////////////////////////////////////////////

  /** @see com.ellelia.xtest.suppressions.share.IStorableSuppression#getResultMessage() */
  public String getResultMessage() {
    return _resultData.getMessage();
  }

  /** @see com.ellelia.xtest.suppressions.share.IStorableSuppression#setResultMessage(java.lang.String) */
  public void setResultMessage( String sResultMessage ) {
    _resultData.setMessage( sResultMessage );
  }

  /** @see com.ellelia.xtest.suppressions.share.IStorableSuppression#getSeverity() */
  public int getSeverity() {
    return _resultData.getSeverity();
  }

  /** @see com.ellelia.xtest.suppressions.share.IStorableSuppression#getRuleId() */
  public String getRuleId() {
    return _resultData.getRuleId();
  }

  /** @see com.ellelia.xtest.suppressions.share.IStorableSuppression#getTestId() */
  public String getTestId() {
    return _resultData.getTestCaseId();
  }

  /**
   * @see com.ellelia.xtest.suppressions.share.AbstractStorableSuppression#equals(java.lang.Object)
   */
  public boolean equals( Object object ) {
    if( !( object instanceof ShareSuppression ) ) {
      return false;
    }
    // Result data is compared first. The base class then compares date, context, reason and user.
    if( !( (ShareSuppression)object )._resultData.equals( _resultData ) ) {
      return false;
    }
    return super.equals( object );
  }

  /** 
   * @see com.ellelia.xtest.suppressions.share.AbstractStorableSuppression#hashCode()
   */
  public int hashCode() {
    // Combines the same parts equals compares, so equal suppressions hash equally.
    return _resultData.hashCode() ^ super.hashCode();
  }

  ///////////////////////////////////////////////////////////////////////////////
  //  XML part
  ///////////////////////////////////////////////////////////////////////////////

  /** Initializes test result data and basic suppression values; ignored if already initialized. */
  protected void initialize( TestResultData resultData, String sReason, String sUser, long lDate ) {
    // Checked before assigning _resultData, so a repeated call cannot replace the result data
    // while the base values stay unchanged.
    if( isInitialized() ) {
      Logger.getLogger().warn( "Suppression already initialized." );
      return;
    }
    // Assigned before super.initialize sets the initialized flag.
    _resultData = resultData;
    super.initialize( sReason, sUser, lDate );
  }

  /**
   * @see com.ellelia.xtest.suppressions.share.AbstractStorableSuppression#loadXmlData(javax.xml.stream.XMLEventReader)
   */
  protected void loadXmlData( XMLEventReader eventReader ) throws XMLStreamException {
    // Base fields first, then result data. This mirrors the order appendXmlData writes them.
    super.loadXmlData( eventReader );
    // Subclasses can override createResultData to read a different result data type.
    _resultData = createResultData( eventReader );
  }

  /**
   * @see com.ellelia.xtest.suppressions.share.AbstractStorableSuppression#appendXmlData(javax.xml.stream.XMLEventFactory, javax.xml.stream.XMLEventWriter)
   */
  protected void appendXmlData( XMLEventFactory eventFactory, XMLEventWriter writer )
      throws XMLStreamException {
    super.appendXmlData( eventFactory, writer );
    // Written after the base Reason, User and Date elements, inside the element opened by store.
    _resultData.appendXmlData( eventFactory, writer );
  }

  ///////////////////////////////////////////////////////////////////////////////
  //  Protected methods definition
  ///////////////////////////////////////////////////////////////////////////////

  /**
   * Creates instance of basic test result data. By default returns instance of {@link TestResultData}.
   * 
   * @param eventReader Xml stream where suppression dada is stored
   * @return New instance of {@link TestResultData}
   * @throws XMLStreamException in case of problems with data stream
   */
  protected TestResultData createResultData( XMLEventReader eventReader ) throws XMLStreamException {
    return new TestResultData( eventReader );
  }

  /**
   * Returns test result data of results affected by this suppression.   
   * 
   * @return Values of test results affected by this suppression
   */
  protected TestResultData getTestResultData() {
    return _resultData;
  }

  /**
   * @see com.ellelia.xtest.suppressions.share.AbstractStorableSuppression#getXmlTagName()
   */
  protected String getXmlTagName() {
    return "TestResultSuppressionData";
  }
}
