/*
 * Adds stored test result data (message, severity and rule id) to the base suppression, written
 * after reason, user and date inside the TestResultSuppressionData element. The result data is set
 * together with the base fields in initialize, or read from XML in loadXmlData right after the
 * base fields. The message, severity and rule id accessors all read from that data. equals and
 * hashCode combine it with the base comparison.
 */
package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.common.text.UString;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

public abstract class ShareSuppression extends AbstractStorableSuppression implements IStorableSuppression{

  protected ShareSuppression( final IPathContext context ){
    super( context );
  }

  protected ShareSuppression( final IPathContext context, final TestResultData testData,
                              final String sReason, final String sUser, final long lDate )
  {
    super( context );
    initialize( testData, sReason, sUser, lDate );
  }

  /**
   * Returns true when the messages do not match, the inverse of the rule filter's match. Wildcard
   * matching applies unless either message has six or more asterisks, in which case exact equality
   * decides.
   */
  protected boolean getFilter( final String sSuppressionMessage, final String sViolationMessage ){
    if( sViolationMessage == null ||
        sSuppressionMessage == null ||
        !(hasTooManyAsterisks( sViolationMessage, _MAX_ASTERISKS ) || hasTooManyAsterisks( sSuppressionMessage,
                                                                                           _MAX_ASTERISKS )) )
    {
      return !UString.wildcardMatch( sViolationMessage, sSuppressionMessage );
    }else{
      return !sViolationMessage.equals( sSuppressionMessage );
    }
  }

  @Override
  public String getResultMessage(){
    // Reads through the result data, which stays null until initialize or load sets it.
    return _resultData.getMessage();
  }

  @Override
  public void setResultMessage( final String sResultMessage ){
    _resultData.setMessage( sResultMessage );
  }

  @Override
  public int getSeverity(){
    return _resultData.getSeverity();
  }

  @Override
  public String getRuleId(){
    return _resultData.getRuleId();
  }

  @Override
  public boolean equals( final Object object ){
    if( !(object instanceof ShareSuppression) ){
      return false;
    }

    // The result data is compared first, reading the argument's field directly; the base class
    // then compares date, context, reason and user.
    if( !((ShareSuppression)object)._resultData.equals( _resultData ) ){
      return false;
    }
    return super.equals( object );
  }

  @Override
  public int hashCode(){
    // Combines the result data hash with the base hash by XOR, covering the same two parts that
    // equals compares.
    return _resultData.hashCode() ^ super.hashCode();
  }

  protected void initialize( final TestResultData resultData, final String sReason,
                             final String sUser, final long lDate )
  {
    // The result data is stored before super.initialize sets the initialized flag, so one flag
    // guards both parts.
    if( isInitialized() ){
      Logger.getLogger().warn( "Suppression already initialized." );
    }else{
      _resultData = resultData;
      super.initialize( sReason, sUser, lDate );
    }
  }

  @Override
  protected void loadXmlData( final XMLEventReader eventReader ) throws XMLStreamException{
    // Base fields are read first, in the order appendXmlData writes them, and the result data
    // follows from the same event stream.
    super.loadXmlData( eventReader );
    _resultData = createResultData( eventReader );
  }

  @Override
  protected void appendXmlData( final XMLEventFactory eventFactory, final XMLEventWriter writer )
    throws XMLStreamException
  {
    // Writes the result data after reason, user and date, matching the read order in loadXmlData.
    super.appendXmlData( eventFactory, writer );
    _resultData.appendXmlData( eventFactory, writer );
  }

  protected TestResultData getTestResultData(){
    return _resultData;
  }

  /**
   * An overridable hook; here the TestResultData reads its own fields from the reader.
   */
  protected TestResultData createResultData( final XMLEventReader eventReader )
    throws XMLStreamException
  {
    return new TestResultData( eventReader );
  }

  @Override
  protected String getXmlTagName(){
    // Every subclass shares this root tag from ISuppressionsConsts unless it overrides the method.
    return ISuppressionsConsts.SUPPRESSION_TAG;
  }

  /** Maximum number of asterisks allowed for wildcard matching of a message. */
  private static final int _MAX_ASTERISKS = 5;

  /**
   * Counts '*' characters and stops once the count passes the limit. With a limit of 5, "a*b*"
   * gives 2 and false, while six asterisks give true. Both callers check for null before calling.
   */
  protected static boolean hasTooManyAsterisks( final String sToCheck, final int maxAsterisks ){
    int iFoundAsterisks = 0;
    for( final char ch : sToCheck.toCharArray() ){
      if( '*' == ch ){
        iFoundAsterisks++;
      }
      if( iFoundAsterisks > maxAsterisks ){
        break;
      }
    }
    if( iFoundAsterisks > maxAsterisks ){
      return true;
    }else{
      return false;
    }
  }

  private TestResultData _resultData = null;
}
