/*
 * SAX handler that fills three ref-to-id maps from a report section: Test elements go to the test
 * map, TestCase elements to the test case map, and Property elements to the properties map.
 * Container elements are passed over, and the getters expose the filled maps once parsing ends.
 */
package com.ellelia.xtest.coverage.internal.xml;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Auxiliary class used for storing mapping between framework
 * test runs and their references within coverage report.<br>
 * SAX event handler format: <br>
 * <code>
 * <Tests> <br>
 *  <br> <Test ref="refId1" id="frameworkId1"/> <br>
 *  <br> <Test ref="refId2" id="frameworkId2"/> <br>
 *  <br>   <br>
 *  <br> <Test ref="refIdN:" id="frameworkIdN"/> <br>
 * </Tests>
 * </code><br>
 */
public class TestReferencesReader extends DefaultHandler
{
  /**
   * Keyed by the "ref" attribute with the "id" attribute as value, and a repeated ref overwrites
   * the earlier id.
   */
  private final Map<String,String> _testReferencesMap = new HashMap<>();
  private final Map<String,String> _testCasesReferencesMap = new HashMap<>();
  private final Map<String,String> _testPropertiesReferencesMap = new HashMap<>();
  
  @Override
  public void startElement( String uri, 
                            String localName,
                            String qName, 
                            Attributes attributes )
    throws SAXException
  {
    // Container tags carry no data and only need to pass the name check in endElement.
    if( "Tests".equals( qName )) {
      return;
    }
    
    if( "Test".equals( qName )) {
      String sRef = attributes.getValue( "ref" );
      // A missing ref or id throws a SAXException, which aborts the whole parse instead of
      // skipping the element.
      if( sRef == null ) {
        throw new SAXException( "Test ref not found" );
      }
      String sId = attributes.getValue( "id" );
      if( sId == null ) {
        throw new SAXException( "Test id not found" );
      }
      _testReferencesMap.put( sRef, sId );
    }
    else if( "TestCases".equals(qName)) {
      return;
    }
    else if( "TestCase".equals( qName )) {
      String sRef = attributes.getValue( "ref" );
      if( sRef == null ) {
        throw new SAXException( "Testcase ref not found" );
      }
      String sId = attributes.getValue( "id" );
      if( sId == null ) {
        throw new SAXException( "Testcase id not found" );
      }
      _testCasesReferencesMap.put( sRef, sId );
    }
    else if( "Properties".equals(qName)) {
      return;
    }
    else if( "Property".equals( qName )) {
      String sRef = attributes.getValue( "ref" );
      if( sRef == null ) {
        throw new SAXException( "Test parameter ref not found" );
      }
      String sId = attributes.getValue( "id" );
      if( sId == null ) {
        throw new SAXException( "Test parameter id not found" );
      }
      _testPropertiesReferencesMap.put( sRef, sId );
    }
  }
  
  @Override
  public void endElement( String uri,
                          String localName,
                          String qName )
    throws SAXException
  {
    // startElement silently ignores unknown names, so an unexpected element is only rejected here,
    // when its end tag arrives.
    if( "Tests".equals( qName ) ||
        "Test".equals( qName ) ||
        "TestCases".equals( qName ) ||
        "TestCase".equals( qName ) ||
        "Properties".equals( qName ) ||
        "Property".equals( qName )) {
      // ignore
    }
    else {
      throw new SAXException( "Tag with illegal name:" + qName );
    }
  }
  
  public Map<String,String> getTestReferences()
  {
    // Returns the handler's own map, so changes made by the caller are seen by this handler and
    // vice versa.
    return _testReferencesMap;
  }
  
  public Map<String,String> getTestCasesReferences()
  {
    return _testCasesReferencesMap;
  }
  
  public Map<String,String> getTestPropertiesReferences()
  {
    return _testPropertiesReferencesMap;
  }
}
