/*
 * SAX handler that gathers suppression entries into a map keyed by refId. Only Supps and Supp tags
 * are accepted; any other start or end tag raises SAXException. A Supp missing suppAuth, refId,
 * type or suppRsn stops parsing, and a later Supp with the same refId replaces the earlier entry.
 * getAttributesForId is read after parsing and returns null for ids never seen.
 */
package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.results.suppressions.SuppressionAttributes;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles suppression attributes tags.
 */
public class SuppressionAttributesReader extends DefaultHandler {

  /**
   * The attribute name is appended with no space, giving for example "Suppression attribute not
   * found:refId".
   */
  private static final String SUPPRESSION_ATTRIBUTE_NOT_FOUND = "Suppression attribute not found:";
  private final Map<String, SuppressionAttributes> _attributesMap = new HashMap<String, SuppressionAttributes>();

  public SuppressionAttributesReader() {
    super();
  }

  public SuppressionAttributes getAttributesForId( String id ) {
    return _attributesMap.get( id );
  }

  @Override
  public void endElement( String sUri, String sLocalName, String sQName ) throws SAXException {
    if( !("Supp".equals( sQName ) || "Supps".equals( sQName )) ) {
      throw new SAXException( "Tag with illegal name spotted." );
    }

  }

  @Override
  public void startElement( String sUri, String sLocalName, String sQName, Attributes attributes )
                                                                                                  throws SAXException {

    if( "Supps".equals( sQName ) ) {
      //do nothing
    }
    else if( "Supp".equals( sQName ) ) {
      // Attributes are checked in the order suppAuth, refId, type, suppRsn, so the exception names
      // the first missing one.
      String sAuthor = attributes.getValue( "suppAuth" );
      if( sAuthor == null ) {
        throw new SAXException( SUPPRESSION_ATTRIBUTE_NOT_FOUND + "suppAuth" );
      }
      String sSupRef = attributes.getValue( "refId" );
      if( sSupRef == null ) {
        throw new SAXException( SUPPRESSION_ATTRIBUTE_NOT_FOUND + "refId" );
      }
      String sType = attributes.getValue( "type" );
      if( sType == null ) {
        throw new SAXException( SUPPRESSION_ATTRIBUTE_NOT_FOUND + "type" );
      }
      String sReason = attributes.getValue( "suppRsn" );
      if( sReason == null ) {
        throw new SAXException( SUPPRESSION_ATTRIBUTE_NOT_FOUND + "suppRsn" );
      }
      SuppressionAttributes suppressionAttributes = new SuppressionAttributes( sType, sReason, sAuthor, 0L );
      _attributesMap.put( sSupRef, suppressionAttributes );
    }
    else {
      throw new SAXException( "Tag with illegal name spotted." );
    }
  }

}
