/*
 * Keeps an ordered list of first-list values, each mapped to its own list of second values, and
 * converts the model to and from a preference string. load first tries the XML form, a single
 * "twolist" root with version "1.0", "list1" elements carrying a value attribute and nested
 * "list2" elements, and falls back to a legacy separator-delimited form. toPreferenceStoreString
 * writes the XML form, and the static convertToString writes the legacy form with URL-encoded
 * items. addValueInFirstList keeps the list and the map in step, and every XML build or parse goes
 * through one static DocumentBuilder under the class lock.
 */
package com.ellelia.xtest.configuration.internal.rules.params.legacy;

import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Model of two linked lists: each value of the first list owns a second list of values.
 */
public class DuoListModel {

  /**
   * Declared before the other static fields that call encode or createBuilder, so the logger
   * already exists while they are initialised.
   */
  public final static ParasoftLogger LOGGER = ParasoftLogger.getLogger( DuoListModel.class );

  private static final String VERSION = "version";
  private static final String CURRENT_VERSION = "1.0";
  private static final String TAG_ROOT = "twolist";
  private static final String TAG_LIST1 = "list1";
  private static final String ATTR_LIST_VALUE = "value";
  private static final String TAG_LIST2 = "list2";

  /**
   * StringTokenizer takes each character of the delimiter string as a separate delimiter, so this
   * splits on '<', '#' and '>' individually; URL encoding turns those characters and ';' into
   * percent escapes, so encoded items never contain them.
   */
  private static final String DEFAULT_SUB_SEPARATOR = "<#>";
  private static final String DEFAULT_SEPARATOR = ";";

  /**
   * First-list values in insertion order without duplicates; serialization follows this order.
   */
  private final List<String> _list;
  /**
   * Gets an entry, possibly an empty list, for each value addValueInFirstList adds.
   */
  private final Map<String, List<String>> _listvsListMap;

  /**
   * Computed once so getEncodingValue can return these common values without encoding them again.
   */
  private static final String ENCODED_TRUE = encode( "true" );
  private static final String ENCODED_FALSE = encode( "false" );

  public DuoListModel() {
    _list = new ArrayList<String>();
    _listvsListMap = new HashMap<String, List<String>>();
  }

  /**
   * The given list and map are used directly, so load and addValueInFirstList change the caller's
   * collections.
   */
  public DuoListModel( List<String> list, Map<String, List<String>> listvsListMap ) {
    _list = list;
    _listvsListMap = listvsListMap;
  }

  /**
   * Adds to the current content rather than replacing it; null input changes nothing.
   */
  public DuoListModel load( String sPreferenceStoreValue ) {
    if( sPreferenceStoreValue == null ) {
      return this;
    }

    // A SAXException means the text was not in the XML form (wrong prefix, root count or version),
    // so the legacy parser is tried; runtime failures are logged and then also go to the legacy
    // parser.
    try {
      loadFromXMLFormat( sPreferenceStoreValue );
      return this;
    }
    catch( SAXException e ) {
      // try the legacy format
    }
    catch( RuntimeException re ) {
      LOGGER.warn( re );
    }
    catch( Exception exc ) {
      LOGGER.error( "Data load failed.", exc );
    }
    loadLegacyFormat( sPreferenceStoreValue );
    return this;
  }

  private static String encode( String sStringToEncode ) {
    try {
      // Spaces become '+' and reserved characters become percent escapes, e.g. "a;b" becomes
      // "a%3Bb".
      return URLEncoder.encode( sStringToEncode, "UTF-8" );
    }
    catch( UnsupportedEncodingException e ) {
      LOGGER.warn( e );
      return sStringToEncode;
    }
  }

  private void loadFromXMLFormat( String sXmlStringParam ) throws SAXException {
    // Trimming lets leading whitespace precede the declaration; text not starting with "<?xml"
    // throws SAXException so load falls back to the legacy form.
    String sXmlString = sXmlStringParam.trim();

    if( !sXmlString.startsWith( "<?xml" ) ) {
      throw new SAXException( "Not xml string, unable to read properties" );
    }
    try {

      // parse the document
      StringReader input = new StringReader( sXmlString );
      Document doc = parseDocument( input );

      String root_name = getXMLTagRootName();
      if( root_name == null ) {
        throw new SAXException( "Root name cannot be null" );
      }
      // The root name comes from an overridable method, and exactly one element with that name
      // anywhere in the document is accepted.
      NodeList roots = doc.getElementsByTagName( getXMLTagRootName() );

      if( roots.getLength() != 1 ) {
        throw new SAXException( "Invalid document" );
      }
      loadBody( roots );
    }
    catch( SAXException e ) {
      throw e;
    }
    catch( Exception exc ) {
      LOGGER.error( exc );
    }
  }

  /**
   * A version other than "1.0" throws SAXException, which sends load to the legacy parser.
   */
  protected void loadBody( NodeList roots ) throws SAXException {
    Element root = (Element) roots.item( 0 );
    String docVersion = root.getAttribute( VERSION );
    if( !CURRENT_VERSION.equals( docVersion ) ) {
      throw new SAXException( "Selected document is invalid for current validation settings:"
        + "\nDOC VERSION: " + docVersion + " (requested: " + CURRENT_VERSION + ')' );
    }
    // getElementsByTagName searches all descendants, not only direct children of the root.
    NodeList list1 = root.getElementsByTagName( TAG_LIST1 );
    int list1len = list1.getLength();
    for( int i = 0; i < list1len; i++ ) {
      Element l1element = (Element) list1.item( i );
      String l1value = l1element.getAttribute( ATTR_LIST_VALUE );
      // DOM getAttribute returns an empty string rather than null for a missing attribute, so an
      // element without a value adds "" as a key.
      if( l1value != null ) {
        addValueInFirstList( l1value );
        // A repeated list1 value reuses its existing second list, so its list2 values are
        // appended, e.g. two "a" elements with "x" and "y" give a→[x, y].
        List<String> secondlist = getSecondList( l1value );
        if( secondlist == null ) {
          secondlist = new ArrayList<String>();
        }
        NodeList list2 = l1element.getElementsByTagName( TAG_LIST2 );
        int list2len = list2.getLength();
        for( int j = 0; j < list2len; j++ ) {
          Element l2element = (Element) list2.item( j );
          String l2value = l2element.getAttribute( ATTR_LIST_VALUE );
          if( l2value != null ) {
            secondlist.add( l2value );
          }
        }
      }
    }
  }

  /**
   * Returns null for a null or unknown value; otherwise the stored list itself, so changes to it
   * change the model.
   */
  public List<String> getSecondList( String list_value ) {
    if( list_value != null ) {
      return _listvsListMap.get( list_value );
    }
    return null;
  }

  public String getXMLTagRootName() {
    return TAG_ROOT;
  }

  public void addValueInFirstList( String value ) {
    // Duplicates are ignored, and an existing map entry, for instance one from a caller-supplied
    // map, is kept rather than replaced.
    if( value != null && !_list.contains( value ) ) {
      _list.add( value );
      List<String> second_list = _listvsListMap.get( value );
      if( second_list == null ) {
        second_list = new ArrayList<String>();
        _listvsListMap.put( value, second_list );
      }
    }
  }

  /**
   * Returns the XML string representation of this model.
   *
   * @return the serialized model, empty if serialization failed
   */
  public final String toPreferenceStoreString() {
    StringWriter swResult = new StringWriter();
    try {
      Document doc = createDocument();
      doc.setXmlStandalone( true );
      Element element = getXMLDocumentElement( doc );
      doc.appendChild( element );

      Source source = new DOMSource( doc );
      Result result = new StreamResult( swResult );
      // The transformer is created under the class lock.
      Transformer transformer = createTransformer();
      transformer.transform( source, result );
    }
    catch( Exception exc ) {
      LOGGER.error( exc );
    }
    return swResult.getBuffer().toString();
  }

  /**
   * Builds the shape loadBody reads back: version on the root, list1 elements in list order, each
   * holding its list2 values in order.
   */
  private Element getXMLDocumentElement( Document doc ) {
    // create root element
    Element root = doc.createElement( getXMLTagRootName() );
    root.setAttribute( VERSION, CURRENT_VERSION );
    for( String list1value : _list ) {
      Element l1element = doc.createElement( TAG_LIST1 );
      l1element.setAttribute( ATTR_LIST_VALUE, list1value );
      root.appendChild( l1element );
      List<String> secondlist = getSecondList( list1value );
      if( secondlist != null ) {
        for( String list2value : secondlist ) {
          Element l2element = doc.createElement( TAG_LIST2 );
          l2element.setAttribute( ATTR_LIST_VALUE, list2value );
          l1element.appendChild( l2element );
        }
      }
    }
    return root;
  }

  private final void loadLegacyFormat( String sLegacyString ) {
    // legacy format: entries separated by ";", items of an entry separated by "<#>",
    // the first item is the key, the rest are its values
    try {
      // StringTokenizer skips empty tokens, so trailing or doubled separators add no entries;
      // items go through PreferenceUtil.decode, e.g. "a<#>x<#>y<#>;b<#>;" loads a→[x, y] and b→[].
      StringTokenizer entryTokenizer = new StringTokenizer( sLegacyString, DEFAULT_SEPARATOR );
      while( entryTokenizer.hasMoreTokens() ) {
        String entry = entryTokenizer.nextToken();
        StringTokenizer itemTokenizer = new StringTokenizer( entry, DEFAULT_SUB_SEPARATOR );
        if( itemTokenizer.countTokens() > 0 ) {
          String key = PreferenceUtil.decode( itemTokenizer.nextToken() );
          addValueInFirstList( key );
          List<String> values = getSecondList( key );
          if( values == null ) {
            LOGGER.error( "Cannot find second list in key " + key );
            continue;
          }
          while( itemTokenizer.hasMoreTokens() ) {
            values.add( PreferenceUtil.decode( itemTokenizer.nextToken() ) );
          }
        }
      }
    }
    catch( Exception exc ) {
      // Entries read before a failure stay in the model.
      LOGGER.warn( "Cannot load parameter table data", exc );
    }
  }


  public Map<String, List<String>> getMap() {
    // Only the map is copied; the second lists inside are shared with the model.
    return new HashMap<String, List<String>>( _listvsListMap );
  }


  /**
   * Each key and each value is followed by the subseparator, and each entry by the separator, e.g.
   * a→["x y"] gives "a<#>x+y<#>;"; every key must be in the map or reading its values throws
   * NullPointerException.
   */
  private static String convertToString( List<String> keysInOrder,
    Map<String, List<String>> map,
    String separator,
    String subseparator ) {
    StringBuilder outputString = new StringBuilder( "" );
    for( String key : keysInOrder ) {
      outputString.append( getEncodingValue( key ) ).append( subseparator );

      List<String> values = map.get( key );
      for( String next : values ) {
        outputString.append( getEncodingValue( next ) ).append( subseparator );
      }
      outputString.append( separator );
    }
    return outputString.toString();
  }

  public static String convertToString( List<String> keysInOrder, Map<String, List<String>> map ) {
    return convertToString( keysInOrder, map, DEFAULT_SEPARATOR, DEFAULT_SUB_SEPARATOR );
  }

  public static String getEncodingValue( String value ) {
    if( "true".equals( value ) ) {
      return ENCODED_TRUE;
    }
    if( "false".equals( value ) ) {
      return ENCODED_FALSE;
    }
    return encode( value );
  }

  public List<String> getKeysOrder(){
    // Returns the live list, not a copy.
    return _list;
  }

  private static synchronized DocumentBuilder createBuilder() {
    try {
      return XMLUtil.getDocumentBuilderFactory().newDocumentBuilder();
    }
    catch( ParserConfigurationException e ) {
      LOGGER.error( "Document builder cannot be created." );
      // On failure the shared builder is null.
      return null;
    }
  }

  /**
   * DocumentBuilder is not thread-safe, so every use goes through the static synchronized methods
   * below, which lock the class.
   */
  private final static DocumentBuilder _DOCUMENT_BUILDER = createBuilder();

  private static synchronized Document createDocument() {
    // reset clears state left by an earlier parse before the builder is used again.
    _DOCUMENT_BUILDER.reset();
    return _DOCUMENT_BUILDER.newDocument();
  }

  private static synchronized Document parseDocument( Reader reader ) throws SAXException, IOException {
    _DOCUMENT_BUILDER.reset();
    return _DOCUMENT_BUILDER.parse( new InputSource( reader ) );
  }

  private static synchronized Transformer createTransformer() throws TransformerConfigurationException {
    return XMLUtil.getTransformerFactory().newTransformer();
  }

}
