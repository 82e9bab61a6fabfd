package com.ellelia.xtest.flowanalysis.configuration.preferences;

import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.flowanalysis.common.text.UString;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Various helpers for property files.
 */
public class UXmlTableProperties {
  
  /**
   * Columns are counted from 1. A row's value is kept only when its active column is "true" and
   * its value column has a value attribute. Blank input or a parse failure gives an empty or
   * partial list and is never thrown.
   */
  public static final List<String> decodeXmlTableOfStrings(String sXml, int activeColumn, int valueColumn ) {
    List<String> result = new ArrayList<String>();
    if (UString.isNonEmptyTrimmed( sXml )) {
      StringReader input = new StringReader(sXml);
      XmlTableReader reader = new XmlTableReader(result, activeColumn, valueColumn);
      try {
        SAXParser saxParser = XMLUtil.getSaxParserFactory().newSAXParser();
        saxParser.parse(new InputSource( input), reader);
      } catch (Exception e) {
        // The warning includes the whole XML text.
        Logger.INSTANCE.warn("Cannot read table of strings from the xml property: " + sXml, e);
      }
    }
    return result;
  }
  
  /**
   * Table of annotations reader.
   */
  private static class XmlTableReader extends DefaultHandler {

    private final int _activeColumn;
    private final int _valueColumn;
    private final List<String> _result;
    /**
     * The counter starts at 0 and is incremented before the comparison, which makes the first
     * column number 1.
     */
    private int _currentColumnCounter = 0;
    private String _sCurrentRowValue = null;
    private boolean _bCurrentRowActive = false;
    
    private static final String _TAG_ROW = "row";
    private static final String _TAG_COLUMN = "column";
    private static final String _ATTR_VALUE = "value";

    public XmlTableReader( List<String> result, int activeColumn, int valueColumn ) {
      _result = result;
      _activeColumn = activeColumn;
      _valueColumn = valueColumn;
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
      // Matches on qName, so a prefixed element such as "t:row" is not treated as a row.
      if( _TAG_ROW.equals( qName ) ) {
        // Reset state for each row so values do not carry over from the previous row.
        _currentColumnCounter = 0;
        _bCurrentRowActive = false;
        _sCurrentRowValue = null;
      }
      else if( _TAG_COLUMN.equals( qName )) {
        _currentColumnCounter++;
        // When both column numbers are equal, only the active flag is read, so no row is ever
        // added.
        if( _currentColumnCounter == _activeColumn ) {
          // Boolean.valueOf is true only for "true" in any case; a missing attribute gives false.
          _bCurrentRowActive = Boolean.valueOf( attributes.getValue(  _ATTR_VALUE ) );
        } else if ( _currentColumnCounter == _valueColumn ) {
          _sCurrentRowValue = attributes.getValue( _ATTR_VALUE );
        }
      }
     
    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException {
      if( _TAG_ROW.equals( qName ) ) {
        // Rows are only accepted at their end tag, so the order of the active and value columns
        // within a row does not matter.
        if( _bCurrentRowActive && (_sCurrentRowValue != null) ) {
          _result.add( _sCurrentRowValue );
        }
      }
    }
  }
}
