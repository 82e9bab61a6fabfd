package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.suppressions.SuppressionsXmlUtil;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

/**
 * Values of the test result a suppression was made for: its message, severity, rule ID and test
 * case ID. Rule ID and test case ID may be null.
 */
public class TestResultData {

  /**
   * Unlike the other fields, the message is mutable. Because it takes part in equals and hashCode,
   * do not change it while the instance is in a hash-based collection.
   */
  private String _sMessage;
  private final int _iSeverity;
  private final String _sRuleId;
  private final String _sTestCaseId;

  private static final String _MESSAGE_TAG = "Message";
  private static final String _SEVERITY_TAG = "Severity";
  private static final String _RULE_ID_TAG = "RuleId";
  private static final String _TEST_CASE_ID_TAG = "TestCaseId";

  public TestResultData( String sMessage, int iSeverity, String sRuleId ) {
    // The test case ID is left null.
    this( sMessage, iSeverity, sRuleId, null );
  }

  public TestResultData( String sMessage, int iSeverity, String sRuleId, String sTestCaseId ) {
    _sMessage = sMessage;
    _iSeverity = iSeverity;
    _sRuleId = sRuleId;
    _sTestCaseId = sTestCaseId;
  }

  /**
   * Reads the values in the order {@link #appendXmlData(XMLEventFactory, XMLEventWriter)} writes
   * them; an empty rule or test case ID reads back as null.
   */
  public TestResultData( XMLEventReader eventReader ) throws XMLStreamException {
    // The message is not passed through emptyToNull, so an empty message stays empty.
    _sMessage = SuppressionsXmlUtil.getNodeValue( eventReader, _MESSAGE_TAG );
    _iSeverity = SuppressionsXmlUtil.getNodeIntValue( eventReader, _SEVERITY_TAG );
    // Data built with an empty rule ID is therefore not equal to its read-back copy, which holds
    // null.
    _sRuleId = emptyToNull( SuppressionsXmlUtil.getNodeValue( eventReader, _RULE_ID_TAG ) );
    _sTestCaseId = emptyToNull( SuppressionsXmlUtil.getNodeValue( eventReader, _TEST_CASE_ID_TAG ) );
  }

  public String getMessage() {
    return _sMessage;
  }

  public void setMessage( String sMessage ) {
    _sMessage = sMessage;
  }

  public int getSeverity() {
    return _iSeverity;
  }

  public String getRuleId() {
    return _sRuleId;
  }

  public String getTestCaseId() {
    return _sTestCaseId;
  }

  /**
   * Writes every value, empty ones as empty elements, so the reader finds each element in turn.
   */
  public void appendXmlData( XMLEventFactory eventFactory, XMLEventWriter writer ) throws XMLStreamException {
    SuppressionsXmlUtil.writeNode( eventFactory, writer, _MESSAGE_TAG, _sMessage );
    SuppressionsXmlUtil.writeNode( eventFactory, writer, _SEVERITY_TAG, String.valueOf( _iSeverity ) );
    SuppressionsXmlUtil.writeNode( eventFactory, writer, _RULE_ID_TAG, _sRuleId );
    SuppressionsXmlUtil.writeNode( eventFactory, writer, _TEST_CASE_ID_TAG, _sTestCaseId );
  }

  @Override
  public boolean equals( Object object ) {
    if( !( object instanceof TestResultData ) ) {
      return false;
    }
    TestResultData data = (TestResultData)object;
    // All four fields take part, the same ones hashCode uses.
    return ( data._iSeverity == _iSeverity ) && UObject.equals( data._sMessage, _sMessage )
      && UObject.equals( data._sRuleId, _sRuleId ) && UObject.equals( data._sTestCaseId, _sTestCaseId );
  }

  @Override
  public int hashCode() {
    // Concatenation turns null into the text null. For example, message m, severity 2 and no IDs
    // hash the string m2nullnull, and equal objects always give the same string.
    return ( "" + _sMessage + _iSeverity + _sRuleId + _sTestCaseId ).hashCode();
  }

  private static String emptyToNull( String sValue ) {
    // Only a zero-length string becomes null; a whitespace-only value is kept.
    return ( sValue == null || sValue.length() == 0 ) ? null : sValue;
  }
}
