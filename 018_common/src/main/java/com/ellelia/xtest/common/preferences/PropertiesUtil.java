package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collection of utility methods for handling string properties. All methods of
 * this class are thread-safe.
 */
public final class PropertiesUtil
{
  private PropertiesUtil() {}

  /**
   * Copy properties with safe null-check
   * 
   * @param source source properties
   * @param target target properties
   */
  public static void safeCopyProperties(Properties source, Properties target){
    // propertyNames() also walks keys inherited from defaults, so values resolved through a
    // defaults chain are copied too; a non-String key makes the cast fail with ClassCastException.
    Enumeration<?> enumeration = source.propertyNames();
    while (enumeration.hasMoreElements()) {
      String sName = (String) enumeration.nextElement();
      String sPropertyValue = source.getProperty( sName );
      // A key whose value is not a String makes getProperty return null; such entries are logged
      // and skipped instead of aborting the copy.
      if(sPropertyValue != null) {
        target.setProperty( sName, sPropertyValue );      
      } else {
        Logger.getLogger().warn("Invalid key in properties skipped:" + sName);
      }      
    }
  }
  
  /**
   * Gets the nodes representing properties from properties XML document node list
   * 
   * @param propertiesElement retrieved from preferences or constructed from strings
   * @return list of property nodes.
   */
  public static NodeList getPropertiesNodeList( Element propertiesElement ) {
    // getElementsByTagName searches all descendants, not only direct children, so nested "Prop"
    // elements are returned as well.
    return propertiesElement.getElementsByTagName( PROPERTY_TAG );
  }

  /**
   * Loads Properties from properties element node.
   * @param propertiesElement <code>Element</code> representing properties.
   * @return <code>Properties</code> with loaded values.
   */
  public static Properties loadProperties( Element propertiesElement ) {
    // Only an element tagged "Props" is accepted; any other tag yields an empty Properties rather
    // than an exception.
    if( !PROPERTIES_TAG.equals( propertiesElement.getTagName() ) ) {
      Logger.getLogger().warn( "Expected tag: " + PROPERTIES_TAG + ", got " + propertiesElement.getTagName() );
      return new Properties();
    }
    NodeList propertyNodeList = getPropertiesNodeList( propertiesElement );
    return loadProperties( propertyNodeList );
  }
  
  /**
   * Loads Properties from node list of properties.
   * @param propertyNodeList <code>NodeList</code> representing properties.
   * @return <code>Properties</code> with loaded values.
   */
  public static Properties loadProperties( NodeList propertyNodeList ) {
    Properties properties = new Properties();
    loadToMap( properties, propertyNodeList );
    return properties;
  }

  /**
   * Loads properties from node list of properties into the given map.
   * @param map <code>Map</code> to which the properties are loaded.
   * @param propertyNodeList <code>NodeList</code> representing properties.
   */
  private static void loadToMap(Map map, NodeList propertyNodeList) {
    Element propertyElement = null;
    Node childNode = null;
    int propertyNodeListLength = propertyNodeList.getLength();
    // Entries that are not elements are logged and skipped; a duplicate name overwrites the
    // earlier value with a warning.
    for( int i = 0; i < propertyNodeListLength; ++i ) {
      childNode = propertyNodeList.item( i );
      if( !(childNode instanceof Element) ) {
        Logger.getLogger().error( "Element expected, got " + childNode );
        continue;
      }
      propertyElement = (Element)childNode;
      loadProperty( propertyElement, map );
    }
  }

  /**
   * Creates {@link Properties} object from XML string.
   * 
   * @param sProperties XML string.
   * @return new {@link Properties} object or empty if input is empty.
   * @throws PropertiesXmlException on XML error
   */
  public static Properties loadProperties( String sProperties )
    throws PropertiesXmlException
  {
    Properties result = null;

    // Null or blank input gives empty Properties; non-blank input must start with the XML
    // declaration or PropertiesXmlException is thrown.
    result = createPropertiesFromXml( sProperties );

    return result;
  }

  /**
   * Creates XML string from {@link Properties} object.
   * 
   * @param properties Properties object.
   * @return XML string or null when Properties are null.
   */
  public static String storeProperties( Properties properties )
  {
    return createXmlFromProperties( properties );
  }

  /**
   * Save properties to preference node
   * 
   * @param properties an object containing the properties
   * @param document Document to be used to create XML Nodes
   * @param parentNode node to which the properties nodes are to
   * be added.
   */
  public static void store( final Properties properties,
                            final Document document,
                            final Node parentNode )
  {
    store( properties, document, parentNode, PROPERTIES_TAG );
  }

  /**
   * These names belong to the standalone XML string format written by createXmlFromProperties and
   * read by PropertyReader; the "Props"/"Prop" tags below belong to the preference-node format,
   * and the two formats do not read each other.
   */
  private static final String TAG_ROOT              = "properties";
  private static final String TAG_PROPERTY          = "property";
  private static final String ATTR_PROPERTY_VALUE   = "value";
  private static final String ATTR_DOCUMENT_VERSION  = "document_version";
  private static final String CURRENT_DOCUMENT_VERSION = "1.0";

  public static final String PROPERTIES_TAG = "Props";
  private static final String PROPERTY_TAG = "Prop";

  /**
   * Save properties to preference node
   * 
   * @param properties an object containing the properties
   * @param document Document to be used to create XML Nodes
   * @param parentNode node to which the properties nodes are to
   * be added.
   * @param sPropertiesTagName the name of properties element tag
   */
  public static void store( final Properties properties,
                            final Document document,
                            final Node parentNode,
                            final String sPropertiesTagName )
  {
    // Keys come from keySet(), so inherited defaults are not written, and a null value from a
    // non-String entry reaches createTextNode.
    final Element propertiesElement = document.createElement( sPropertiesTagName );

    final Iterator<?> iter = properties.keySet().iterator();
    String sKey = null;
    String sValue = null;
    while( iter.hasNext() ) {
      sKey = (String) iter.next();
      sValue = properties.getProperty( sKey );
      storeProperty( sKey, sValue, document, propertiesElement );
    }

    // The element is attached only after it has been filled, so parentNode never holds a partly
    // built set of properties.
    parentNode.appendChild( propertiesElement );
  }

  // ===============================================================
  //
  //  M e t h o d s    f o r    p r e f e r e n c e s    I/O
  //
  // ===============================================================
  
  /**
   * Load a property from preference node into the given map.
   * If a property with the same name is already present, its value
   * is overwritten and a warning is logged.
   * 
   * @param element element with saved property from preferences.
   * @param map map to which the property is put.
   */
  private static void loadProperty( final Element element, final Map map ) {
    final TwoString property = loadProperty( element );
    if( property == null ) {
      return;
    }

    // Map.put returns the previous value, so a non-null result means the name appeared twice and
    // the later value wins.
    if( map.put( property.getFirstString(), property.getSecondString() ) != null ) {
      Logger.getLogger().warn( "Overwriting value of property " + property.getFirstString() );
    }
  }

  private static TwoString loadProperty( final Element element ) {
    if( !PROPERTY_TAG.equals( element.getTagName() ) ) {
      Logger.getLogger().warn( "Expected tag: " + PROPERTY_TAG
                               + " but got: " + element.getTagName() );
      return null;
    }
    
    final String sName = element.getAttribute( "name" );
    // getAttribute returns an empty string, not null, when the attribute is absent, so a length
    // check is enough.
    if( sName.length() <= 0 ) {
      Logger.getLogger().warn( "No attribute name" );
      return null;
    }

    // If reading the text value fails, the property is still returned with an empty value instead
    // of being dropped.
    String sValue = "";
    try {
      sValue = XMLUtil.getStringNodeValue2( element );
    } catch( XMLException xmle ) {
      Logger.getLogger().error( xmle );
    }

    return new TwoString( sName, sValue );
  }

  /**
   * Create property node with specified name and value and append
   * it to the given node.
   */
  private static void storeProperty( final String sKey,
                                     final String sValue,
                                     final Document document, final Element propertiesElement )
  {
    final Element propertyElement = document.createElement( PROPERTY_TAG );
    propertyElement.setAttribute( "name", sKey );
    Text valueNode = document.createTextNode( sValue );
    propertyElement.appendChild( valueNode );
    propertiesElement.appendChild( propertyElement );
  }

  // ===============================================================
  //
  //  M e t h o d s    f o r    X M L    d o c u m e n t    I/O
  //
  // ===============================================================

  /**
   * Create properties from XML string
   * 
   * @param sXml xml string representing properties
   * @return properties according to xml document
   * @throws PropertiesXmlException
   */
  public static Properties createPropertiesFromXml( final String sXml ) 
  throws PropertiesXmlException
  {
    Properties properties = new Properties();
    
    if( sXml != null && sXml.trim().length() > 0 ) {
      // Leading whitespace is allowed before the declaration because the check runs on the trimmed
      // string.
      if( !sXml.trim().startsWith( "<?xml" ) ) {
        throw new PropertiesXmlException( "Not xml string, unable to read properties." );
      }
      try {
        StringReader input = new StringReader( sXml );
        PropertyReader reader = new PropertyReader();
        SAXParser newSAXParser = XMLUtil.createSAXParser();
        newSAXParser.parse( new InputSource( input ), reader );
        return reader.getProperties();
      } catch( SAXException sxe ) {
        // Only SAX errors, including a document version mismatch, reach the caller; other failures
        // are logged and an empty Properties is returned.
        throw new PropertiesXmlException( sxe.getLocalizedMessage() );
      } catch( Exception exc ) {
        Logger.getLogger().error( exc );
      }
    }
    return properties;
  }

  /**
   * Create xml string from properties
   * 
   * @param properties which should be saved in xml string
   * @return properties in xml string or <code>null</code>, only if
   * properties parameter is null.
   */
  public static String createXmlFromProperties( final Properties properties )
  {
    if( properties == null ) {
      return null;
    }
    StringWriter swResult = new StringWriter();
    try {
      Document doc = createDocumentFromProperties( properties );

      Source source = new DOMSource( doc );
      Result result = new StreamResult( swResult );

      Transformer transformer = XMLUtil.getTransformerFactory().newTransformer();
      transformer.transform( source, result );
    } catch( Exception exc ) {
      Logger.getLogger().error( exc );
    }

    // On a transform failure this returns whatever was written so far, possibly an empty string,
    // never null.
    return swResult.getBuffer().toString();
  }

  /**
   * This class is used to handle properties document
   */
  private final static class PropertyReader
  extends DefaultHandler
  {
    private final Properties _properties = new Properties();

    @Override
    public void startElement(String uri, String localName, String sQName, Attributes attributes) throws SAXException {
      // Only the root's document_version is checked; a missing attribute gives null, which also
      // fails the check.
      if( TAG_ROOT.equals( sQName ) ) {
        final String docVersion = attributes.getValue( ATTR_DOCUMENT_VERSION );
        if ( !CURRENT_DOCUMENT_VERSION.equals( docVersion ) ) {
          throw new SAXException( "Selected document is invalid for current validation settings:\n" +
                                  "DOC VERSION: " + docVersion +
                                  " (requested: " + CURRENT_DOCUMENT_VERSION + ')');
        }
      }
      if( TAG_PROPERTY.equals( sQName ) ) {
        final String sKey = attributes.getValue( "name" );
        // A property without a value attribute gives null here, and setProperty throws
        // NullPointerException on it, which aborts the parse.
        final String sValue = attributes.getValue( ATTR_PROPERTY_VALUE );
        _properties.setProperty ( sKey, sValue );
      }
    }

    public PropertyReader() {}

    public Properties getProperties() {
      return _properties;
    }
  }

  /**
   * Creates XML document from properties.
   * 
   * @param properties properties to transform to XML document
   * @return XML document from given properties
   * @throws ParserConfigurationException
   */
  private static Document createDocumentFromProperties( final Properties properties )
  throws ParserConfigurationException
  {
    DocumentBuilder builder = XMLUtil.getDocumentBuilderFactory().newDocumentBuilder();
    Document doc = builder.newDocument();
    Element root = doc.createElement(TAG_ROOT);
    doc.appendChild(root);
    // Writes document_version "1.0", the only version PropertyReader accepts, so this output
    // always reads back.
    root.setAttribute(ATTR_DOCUMENT_VERSION, CURRENT_DOCUMENT_VERSION);
    Enumeration<?> enumNames = properties.propertyNames();
    String key = null;
    Element propertyElement = null;
    while( enumNames.hasMoreElements() ) {
      key = (String) enumNames.nextElement();
      if( key == null ) {
        continue;  //should never happen
      }
      propertyElement = doc.createElement(TAG_PROPERTY);
      propertyElement.setAttribute( "name", key );
      // The "" default covers entries that getProperty cannot resolve to a String.
      propertyElement.setAttribute( ATTR_PROPERTY_VALUE, properties.getProperty( key, "" ) );
      root.appendChild(propertyElement);
    }
    
    return doc;
  }
  
  public static final String JAVA_CLASS_PATH        = System.getProperty( "java.class.path" );
  public static final String JAVA_LIBRARY_PATH      = System.getProperty( "java.library.path" );
  public static final String TMP_DIR_PATH           = System.getProperty( "java.io.tmpdir" );
  public static final String USER_HOME              = System.getProperty( "user.home" );
  public static final String USER_LANGUAGE          = System.getProperty( "user.language"  );
  public static final String USER_LANGUAGE_FORMAT   = System.getProperty( "user.language.format" );

  /**
   * Character codes 59 and 58, the ';' and ':' characters, used when splitting text into key/value
   * pairs.
   */
  public static final char DEFAULT_LIST_SEPARATOR = 59;
  public static final char DEFAULT_PAIR_SEPARATOR = 58;

  private static final String JAVA_CLASS_PATH_KEY        = "java.class.path";
  private static final String JAVA_LIBRARY_PATH_KEY      = "java.library.path";
  private static final String JAVA_TMPDIR_PATH_KEY       = "java.io.tmpdir";
  private static final String USER_LANGUAGE_KEY          = "user.language";
  private static final String USER_LANGUAGE_FORMAT_KEY   = "user.language.format";
  private static final String USER_HOME_KEY              = "user.home";
  
  /**
   * The percent-encoded form of a NUL character, removed from encoded output in one environment.
   */
  private static final String _INVALID_ZERO_CHAR = "%00";

  public static Properties loadPropertiesFromString( final String sPreferencesString )
  {
    // The defaults split pairs on ';' and key from value on ':' with no URL decoding.
    return loadPropertiesFromString( sPreferencesString, DEFAULT_LIST_SEPARATOR, DEFAULT_PAIR_SEPARATOR, false );
  }

  public static Properties loadPropertiesFromString( final String sPreferencesString,
                                                     final char pairSeparator,
                                                     final char valueSeparator,
                                                     boolean bURLDecode )
  {
    try {
      // A null encoding selects the platform-default decoder, which declares no checked exception,
      // so the catch is not expected to run.
      return loadPropertiesFromString( sPreferencesString, pairSeparator, valueSeparator, bURLDecode, null );
    } catch( UnsupportedEncodingException e ) {
      Logger.getLogger().warn( e );//should never happen
      return new Properties();
    }
  }

  public static Properties loadPropertiesFromString( final String sPreferencesString,
                                                     final char pairSeparator,
                                                     final char valueSeparator, 
                                                     final boolean bURLDecode,
                                                     final String sEncoding ) throws UnsupportedEncodingException
  {
    Properties properties = new Properties();
    if( sPreferencesString == null ) {
      return properties;
    }
    // StringTokenizer drops empty tokens, so adjacent or trailing separators create no empty
    // pairs.
    final StringTokenizer listTokenizer = new StringTokenizer( sPreferencesString, new String(new char[]{pairSeparator}) );
    String sPair = null;
    while( listTokenizer.hasMoreTokens() ) {
      sPair = listTokenizer.nextToken();
      final TwoString property = toProperty( sPair, valueSeparator, bURLDecode, sEncoding );
      if( property != null ) {
        // A later pair with the same key replaces the earlier one.
        properties.setProperty( property.getFirstString(), property.getSecondString() );
      }
    }
    return properties;
  }

  public static Properties loadProperties( final BufferedReader input, final char valueSeparator )
  throws IOException
  {
    Properties properties = new Properties();

    String sLine = input.readLine();
    while( sLine != null ) {
      // A line with no separator is skipped; lines are never trimmed, so whitespace stays part of
      // the key and value.
      TwoString property = toProperty( sLine, valueSeparator, false, null );
      if( property != null ) {
        properties.setProperty( property.getFirstString(), property.getSecondString() );
      }
      sLine = input.readLine();
    }
    
    return properties;
  }

  private static TwoString toProperty( final String sPair, char valueSeparator, boolean bURLDecode, final String sEncoding )
  throws UnsupportedEncodingException
  {
    // Only the first separator splits, so "a:b:c" gives key "a" and value "b:c"; an empty key such
    // as ":x" is accepted.
    int index = sPair.indexOf(valueSeparator);
    if( index < 0 ) {
      return null;
    }

    String sKey = sPair.substring( 0, index );
    String sValue = sPair.substring( index + 1 );
    if( bURLDecode ) {
      sKey = decode( sKey, sEncoding );
      sValue = decode( sValue, sEncoding );
    }

    return new TwoString( sKey, sValue );
  }

  public static String propertiesToString( final Properties properties, 
                                           final char pairSeparator, 
                                           final char valueSeparator )
  {
    return propertiesToString( properties, pairSeparator, valueSeparator, false );
  }

  public static String propertiesToString( final Properties properties, 
                                           final char pairSeparator, 
                                           final char valueSeparator, 
                                           final boolean bURLEncode )
  {
    try {
      return propertiesToString(properties, pairSeparator, valueSeparator, bURLEncode, null);
    } catch( UnsupportedEncodingException e ) {
      Logger.getLogger().warn( e );//should never happen
      return "";//should never happen
    }
  }

  public static String propertiesToString( final Properties properties, 
                                           final char pairSeparator, 
                                           final char valueSeparator, 
                                           final boolean bURLEncode,
                                           final String sEncoding ) throws UnsupportedEncodingException
  {
    // Capacity guess of about 20 characters per entry, e.g. 5 entries reserve 100; it only sizes
    // the buffer.
    final StringBuilder buffer = new StringBuilder( properties.size() * 20 );

    // Inherited defaults are not written. Keys and values are not escaped unless URL encoding is
    // on, so a separator inside them breaks read-back.
    final Iterator<?> iter = properties.keySet().iterator();
    while( iter.hasNext() ) {
      String sKey = (String) iter.next();
      String sValue = properties.getProperty( sKey );
      if( bURLEncode ) {
        sKey = encode(sKey, sEncoding);
        sValue = encode(sValue, sEncoding);
      }
      buffer.append( sKey );
      buffer.append( valueSeparator );
      buffer.append( sValue );
      // The pair separator goes only between entries, so no trailing separator appears.
      if( iter.hasNext() ) {
        buffer.append( pairSeparator );
      }
    }

    return buffer.toString();
  }

  /**
   * Prints all the specified properties to default logging stream (at LOG_DEBUG
   * level).
   */
  public static void logProperties( final Properties properties, final Set<String> keysToSkip )
  {
    final Iterator<Map.Entry<Object, Object>> iter = properties.entrySet().iterator();
    while( iter.hasNext() ) {
      final Map.Entry<Object, Object> entry = iter.next();
      final String sKey = (String)entry.getKey();
      // Skipped keys are still listed, with the value masked, so their presence stays visible in
      // the log.
      if( keysToSkip.contains( sKey ) ) {
        Logger.getLogger().debug(
          new StringBuilder( " " ).append( sKey ).append( "=<skipped>" ).toString() );
      } else {
        Logger.getLogger().debug(
          new StringBuilder( " " ).append( sKey ).append( '=' ).append( entry.getValue() ).toString() );
      }
    }
  }

  // ===============================================================
  //
  //  p r i v a t e    m e t h o d s
  //
  // ===============================================================

  private static String encode(String sValue, String sEncoding) throws UnsupportedEncodingException
  {
    String sResult = sValue;
    if(sEncoding != null) {
      sResult = URLEncoder.encode(sValue, sEncoding);
    } else {
      // The one-argument URLEncoder.encode uses the platform default encoding.
      sResult = URLEncoder.encode(sValue);
    }
    
    if (SystemInfoUtil.isVStudio()) {
      // Remove the encoded NUL only when SystemInfoUtil.isVStudio() holds; elsewhere it is kept.
      sResult = sResult.replaceAll(_INVALID_ZERO_CHAR, "");
    }
    
    return sResult;
  }

  private static String decode(String sValue, String sEncoding) throws UnsupportedEncodingException {
    String sResult = sValue;
    if( sEncoding != null ) {
      sResult = URLDecoder.decode(sValue, sEncoding);
    } else {
      sResult = URLDecoder.decode(sValue);
    }
    return sResult;
  }

}
