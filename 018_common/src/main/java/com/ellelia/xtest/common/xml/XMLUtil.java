package com.ellelia.xtest.common.xml;

import com.ellelia.xtest.common.ParasoftException;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.text.CharUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.throwable.IThrowable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Collection of utility methods for working with XML files. Functionality includes
 * setting and getting values from xml tags and attributes, xml tags and
 * attributes creating, and xml files readers and writers.
 */
public final class XMLUtil {

  private static final int _MAX_CHARS_TO_PRINT = 65536; // 64kb

  private static final String _ENCODING_START = "encoding=\"";
  private static final String DISALLOW_DTD = "parasoft.disallow.dtd";

  public static boolean RUN_IN_SEPARATE_VM = false;

  // property names for getting class name and reader resource path
  public static final String XML_DOC_FILE = "XML_DOC_FILE";
  public static final String HTML_FILE = "HTML_FILE";
  public static final String XSL_CLASS_NAME = "XSL_CLASS_NAME";
  public static final String XSL_RESOURCE_PATH = "XSL_RESOURCE_PATH";
  public static final String HTML_FILE_NAME = "HTML_FILE_NAME";
  public static final String RESULTS_PROVIDER_CLASS = "RESULTS_PROVIDER_CLASS";
  public static final String INITIALIZER_CLASS = "INITIALIZER_CLASS";
  public static final String PARAMS_FILE = "paramsFile";
  public static final String FILE_DATA_FILE = "fileDataFile";

  private static XMLInputFactory _xmlInputFactory = XMLInputFactory.newFactory();

  static { // disable resolution of external entities
    // This is set once when the class loads. Every StAX reader made from the shared factory
    // ignores external entities.
    _xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
  }

  private static SAXParserFactory _saxParserFactory = null;
  private static DocumentBuilderFactory _docBuilderFactory = null;
  private static TransformerFactory _transformerFactory = null;

  private static final DocumentBuilder _BUILDER;

  static {
    DocumentBuilder builder = null;
    try {
      DocumentBuilderFactory factory = newDocumentBuilderFactory();
      configureDocumentBuilderFactory(factory, true, true); // prevent from billion laugh attack and external entities
      builder = factory.newDocumentBuilder();
    }
    catch (ParserConfigurationException pce) {
      Logger.getLogger().error(pce);
    }
    _BUILDER = builder;
  }

  // illegal chars are those not listet as XML 1.1 legal 
  // (which is less restricted than XML 1.0 for C0 and C1 blocks):
  // Char    ::=  #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF] 
  static private final boolean[] _LEGAL_LOW_CHARS;

  static {
    // The lookup table covers code points 0 to 127 only. Characters at or above 128 are judged by
    // the rules in replaceIllegalCharsWithQuestionMarks. An entry left false here is not
    // automatically illegal for chars of 128 and above, but every false entry below 128 is a C0
    // control or DEL and is replaced.
    _LEGAL_LOW_CHARS = new boolean[128];
    _LEGAL_LOW_CHARS['\011'] = true;
    _LEGAL_LOW_CHARS['\012'] = true;
    _LEGAL_LOW_CHARS['\015'] = true;
    _LEGAL_LOW_CHARS[' '] = true;
    _LEGAL_LOW_CHARS['!'] = true;
    _LEGAL_LOW_CHARS['"'] = true;
    _LEGAL_LOW_CHARS['#'] = true;
    _LEGAL_LOW_CHARS['$'] = true;
    _LEGAL_LOW_CHARS['%'] = true;
    _LEGAL_LOW_CHARS['&'] = true;
    _LEGAL_LOW_CHARS['\''] = true;
    _LEGAL_LOW_CHARS['('] = true;
    _LEGAL_LOW_CHARS[')'] = true;
    _LEGAL_LOW_CHARS['*'] = true;
    _LEGAL_LOW_CHARS['+'] = true;
    _LEGAL_LOW_CHARS[','] = true;
    _LEGAL_LOW_CHARS['-'] = true;
    _LEGAL_LOW_CHARS['.'] = true;
    _LEGAL_LOW_CHARS['/'] = true;
    _LEGAL_LOW_CHARS['0'] = true;
    _LEGAL_LOW_CHARS['1'] = true;
    _LEGAL_LOW_CHARS['2'] = true;
    _LEGAL_LOW_CHARS['3'] = true;
    _LEGAL_LOW_CHARS['4'] = true;
    _LEGAL_LOW_CHARS['5'] = true;
    _LEGAL_LOW_CHARS['6'] = true;
    _LEGAL_LOW_CHARS['7'] = true;
    _LEGAL_LOW_CHARS['8'] = true;
    _LEGAL_LOW_CHARS['9'] = true;
    _LEGAL_LOW_CHARS[':'] = true;
    _LEGAL_LOW_CHARS[';'] = true;
    _LEGAL_LOW_CHARS['<'] = true;
    _LEGAL_LOW_CHARS['='] = true;
    _LEGAL_LOW_CHARS['>'] = true;
    _LEGAL_LOW_CHARS['?'] = true;
    _LEGAL_LOW_CHARS['@'] = true;
    _LEGAL_LOW_CHARS['A'] = true;
    _LEGAL_LOW_CHARS['B'] = true;
    _LEGAL_LOW_CHARS['C'] = true;
    _LEGAL_LOW_CHARS['D'] = true;
    _LEGAL_LOW_CHARS['E'] = true;
    _LEGAL_LOW_CHARS['F'] = true;
    _LEGAL_LOW_CHARS['G'] = true;
    _LEGAL_LOW_CHARS['H'] = true;
    _LEGAL_LOW_CHARS['I'] = true;
    _LEGAL_LOW_CHARS['J'] = true;
    _LEGAL_LOW_CHARS['K'] = true;
    _LEGAL_LOW_CHARS['L'] = true;
    _LEGAL_LOW_CHARS['M'] = true;
    _LEGAL_LOW_CHARS['N'] = true;
    _LEGAL_LOW_CHARS['O'] = true;
    _LEGAL_LOW_CHARS['P'] = true;
    _LEGAL_LOW_CHARS['Q'] = true;
    _LEGAL_LOW_CHARS['R'] = true;
    _LEGAL_LOW_CHARS['S'] = true;
    _LEGAL_LOW_CHARS['T'] = true;
    _LEGAL_LOW_CHARS['U'] = true;
    _LEGAL_LOW_CHARS['V'] = true;
    _LEGAL_LOW_CHARS['W'] = true;
    _LEGAL_LOW_CHARS['X'] = true;
    _LEGAL_LOW_CHARS['Y'] = true;
    _LEGAL_LOW_CHARS['Z'] = true;
    _LEGAL_LOW_CHARS['['] = true;
    _LEGAL_LOW_CHARS['\\'] = true;
    _LEGAL_LOW_CHARS[']'] = true;
    _LEGAL_LOW_CHARS['^'] = true;
    _LEGAL_LOW_CHARS['_'] = true;
    _LEGAL_LOW_CHARS['`'] = true;
    _LEGAL_LOW_CHARS['a'] = true;
    _LEGAL_LOW_CHARS['b'] = true;
    _LEGAL_LOW_CHARS['c'] = true;
    _LEGAL_LOW_CHARS['d'] = true;
    _LEGAL_LOW_CHARS['e'] = true;
    _LEGAL_LOW_CHARS['f'] = true;
    _LEGAL_LOW_CHARS['g'] = true;
    _LEGAL_LOW_CHARS['h'] = true;
    _LEGAL_LOW_CHARS['i'] = true;
    _LEGAL_LOW_CHARS['j'] = true;
    _LEGAL_LOW_CHARS['k'] = true;
    _LEGAL_LOW_CHARS['l'] = true;
    _LEGAL_LOW_CHARS['m'] = true;
    _LEGAL_LOW_CHARS['n'] = true;
    _LEGAL_LOW_CHARS['o'] = true;
    _LEGAL_LOW_CHARS['p'] = true;
    _LEGAL_LOW_CHARS['q'] = true;
    _LEGAL_LOW_CHARS['r'] = true;
    _LEGAL_LOW_CHARS['s'] = true;
    _LEGAL_LOW_CHARS['t'] = true;
    _LEGAL_LOW_CHARS['u'] = true;
    _LEGAL_LOW_CHARS['v'] = true;
    _LEGAL_LOW_CHARS['w'] = true;
    _LEGAL_LOW_CHARS['x'] = true;
    _LEGAL_LOW_CHARS['y'] = true;
    _LEGAL_LOW_CHARS['z'] = true;
    _LEGAL_LOW_CHARS['{'] = true;
    _LEGAL_LOW_CHARS['|'] = true;
    _LEGAL_LOW_CHARS['}'] = true;
    _LEGAL_LOW_CHARS['~'] = true;
  }

  /**
   * Private constructor to prevent instantiation of utility class.
   */
  private XMLUtil() {
  }

  /**
   * Returns a reusable SAX parser factory instance for configuring & instantiating SAX parsers.
   * The JDK internal Xerces implementation is preferred, the default implementation is used as fallback.
   * @return SAX parser factory
   */
  public static SAXParserFactory getSaxParserFactory() {
    // This is lazy initialisation without synchronisation. Concurrent first calls may each create
    // a factory, and the last assignment wins.
    if (_saxParserFactory == null) {
      try {
        // The JDK's internal Xerces class is requested by name through this class's loader. If it
        // is absent, the platform default lookup is used.
        _saxParserFactory = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", //NON-NLS
                                                         XMLUtil.class.getClassLoader());
      }
      catch (FactoryConfigurationError err) {
        Logger.getLogger().error("Failed to get an instance of com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl. Falling back to default SAXParserFactory implementation.");
        _saxParserFactory = SAXParserFactory.newInstance();
      }
    }
    return _saxParserFactory;
  }

  public static XMLInputFactory getXmlInputFactory() {
    return _xmlInputFactory;
  }

  /**
   * DTDs are disallowed unless the system property parasoft.disallow.dtd is set to "false",
   * ignoring case and surrounding spaces. An unset, empty or any other value keeps them
   * disallowed.
   */
  static boolean shouldDisallowDTD() {
    String disallowDTDProperty = System.getProperty(DISALLOW_DTD);
    if (UString.isNonEmptyTrimmed(disallowDTDProperty)) {
      return !UString.equalsIgnoreCase("false", disallowDTDProperty.trim()); //$NON-NLS
    }
    return true;

  }

  /**
   * Creates reusable SAX parser instance with external general/parameter entity resolution disabled.
   */
  public static SAXParser createSAXParser() throws ParserConfigurationException,
                                                   SAXException {
    return createSAXParser(true, true);
  }

  /**
   *
   * @param disableDTD forbid any DTDs
   * @param disableExternalEntities disable external entities resolution
   *
   * @return new instance of reusable SAX parser.
   */
  public static SAXParser createSAXParser(boolean disableDTD, boolean disableExternalEntities) throws ParserConfigurationException,
                                                                                                      SAXException {
    SAXParser parser = getSaxParserFactory().newSAXParser();
    configureReader(parser.getXMLReader(), disableDTD, disableExternalEntities);
    return parser;
  }

  /**
   * Creates SAX reader with external general/parameter entity resolution disabled
   */
  public static XMLReader createXMLReader() throws ParserConfigurationException,
                                                   SAXException {
    return createXMLReader(true, true);
  }

  /**
   * Creates SAX reader
   *
   * @param disableDTD forbid any DTDs
   * @param disableExternalEntities disable external entities resolution
   *
   * @return new instance of reader
   */
  public static XMLReader createXMLReader(boolean disableDTD, boolean disableExternalEntities) throws ParserConfigurationException,
                                                                                                      SAXException {
    return createSAXParser(disableDTD, disableExternalEntities).getXMLReader();
  }

  private static void configureReader(XMLReader reader, boolean disableDTD, boolean disableExternalEntities) {
    try {
      // The entity expansion limit is applied to every reader, whatever the flags say. An
      // implementation that rejects the property only produces a warning.
      reader.setProperty("http://www.oracle.com/xml/jaxp/properties/entityExpansionLimit", 100000);
    }
    catch (SAXException e) {
      Logger.getLogger().warn(e);
    }

    // Both the caller's flag and the system property must ask for it before DOCTYPE declarations
    // are rejected. Any entity that still gets resolved yields empty content.
    if (disableDTD && shouldDisallowDTD()) {
      try {
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        reader.setEntityResolver(new EmptyEntityResolver());
      }
      catch (SAXException e) {
        Logger.getLogger().warn(e);
      }
    }

    //disable external entities
    if (disableExternalEntities) {
      // The three features are set in one try block, so if one is rejected the ones after it are
      // not applied.
      try {
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false); // global entities
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); // parameter entities
      }
      catch (SAXException e) {
        Logger.getLogger().warn(e);
      }
    }
  }

  /**
   * Returns a reusable DOM parser factory instance for configuring and instantiating DOM parsers.
   * The JDK internal Xerces implementation is preferred, the default implementation is used as fallback.
   * @return DOM parser factory
   */
  public static DocumentBuilderFactory getDocumentBuilderFactory() {
    // The shared factory is configured once on creation. Callers that change its settings change
    // them for everyone who uses it later.
    if (_docBuilderFactory == null) {
      _docBuilderFactory = newDocumentBuilderFactory();
      configureDocumentBuilderFactory(_docBuilderFactory, true, true);
    }

    return _docBuilderFactory;
  }

  /**
   * Makes the parsers of the factory neither validate, nor load external DTDs, nor be aware of
   * namespaces.
   */
  public static void disableValidationDTDandNamespaces(DocumentBuilderFactory factory) {
    factory.setValidating(false);
    factory.setNamespaceAware(false);
    try {
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //NON-NLS
    }
    catch (ParserConfigurationException e) {
      Logger.getLogger().warn(e);
    }
  }

  /**
   * Sets prevention mechanisms against XML attacks (DTDs, external entities, entity expansion).
   */
  private static void configureDocumentBuilderFactory(DocumentBuilderFactory factory, boolean disableDTD,
                                                      boolean disableExternalEntities) {
    // Unlike the reader variant, an implementation that rejects this attribute makes setAttribute
    // throw IllegalArgumentException, which is not caught here.
    factory.setAttribute("http://www.oracle.com/xml/jaxp/properties/entityExpansionLimit", 100000); //NON-NLS

    //disable DTD
    if (disableDTD && shouldDisallowDTD()) {
      try {
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setXIncludeAware(false);
      }
      catch (ParserConfigurationException e) {
        // XXX - not equal to disallowing, but better than nothing
        Logger.getLogger().warn(e);
      }
    }

    //disable external entities
    if (disableExternalEntities) {
      String[] featuresToDisable = new String[]{"http://apache.org/xml/features/nonvalidating/load-external-dtd", //NON-NLS
        "http://xml.org/sax/features/external-general-entities", //NON-NLS
        "http://xml.org/sax/features/external-parameter-entities"}; //NON-NLS
      // Each feature is set on its own, so one rejected feature does not stop the others from
      // being applied.
      for (String feature : featuresToDisable) {
        try {
          factory.setFeature(feature, false);
        }
        catch (ParserConfigurationException e) {
          Logger.getLogger().warn(e);
        }
      }
      try {
        factory.setXIncludeAware(false);
        // Secure processing is switched on only when external entities are disabled.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      }
      catch (ParserConfigurationException e) {
        Logger.getLogger().warn(e);
      }
    }
  }

  private static DocumentBuilderFactory newDocumentBuilderFactory() {
    try {
      return DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl",
                                                XMLUtil.class.getClassLoader());
    }
    catch (FactoryConfigurationError err) {
      Logger.getLogger().error("Failed to get an instance of com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl. Falling back to default DocumentBuilderFactory implementation.");
      return DocumentBuilderFactory.newInstance();
    }
  }

  /**
   * Returns a reusable XSLT transformer factory instance for configuring and instantiating XSLT transformers.
   * The JDK internal XSLTC implementation is preferred, the default implementation is used as fallback.
   * @return XSLT transformer factory
   */
  public static TransformerFactory getTransformerFactory() {
    if (_transformerFactory == null) {
      try {
        _transformerFactory = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl",
                                                             XMLUtil.class.getClassLoader());
      }
      catch (TransformerFactoryConfigurationError err) {
        Logger.getLogger().error("Failed to get an instance of com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl. Falling back to default TransformerFactory implementation.");
        _transformerFactory = TransformerFactory.newInstance();
      }
      try {
        // The empty string forbids access to external DTDs and stylesheets under every protocol.
        // Implementations without JAXP 1.5 support throw here, and only a warning is logged.
        _transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        _transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
      }
      catch (Exception e) {
        // this implementation does not support setting fine access rights
        Logger.getLogger().warn(e);
      }
    }
    return _transformerFactory;
  }

  /**
   * Returns builder with schema set.
   *
   * @param schemaInputStream xml schema to be set
   * @param classLoader specific classloader, needed in some library usages
   * @return the builder
   */
  public static DocumentBuilder createBuilderWithSchema(InputStream schemaInputStream, ClassLoader classLoader) throws ParserConfigurationException {
    // The context class loader is swapped for the duration of the build so that factory lookups
    // resolve through the given loader. The finally block restores it even when the build fails.
    Thread currentThread = Thread.currentThread();
    ClassLoader oldContextClassLoader = currentThread.getContextClassLoader();

    currentThread.setContextClassLoader(classLoader);
    try {
      return createBuilderWithSchema(schemaInputStream);
    }
    finally {
      currentThread.setContextClassLoader(oldContextClassLoader);
    }
  }

  /**
   * Returns builder with schema set.
   * WARNING: In every call to this method new document builder is being constructed, the result of this method should be cached somewhere but it shouldn't be shared.
   *
   * @param schemaInputStream xml schema to be set
   * @return the builder
   */
  public static DocumentBuilder createBuilderWithSchema(InputStream schemaInputStream) throws ParserConfigurationException {
    DocumentBuilderFactory factory = newDocumentBuilderFactory();
    configureDocumentBuilderFactory(factory, true, true);
    factory.setNamespaceAware(true);
    factory.setValidating(true);
    // The schema language must be set before the schema source, and the factory must be namespace
    // aware and validating for these attributes to take effect.
    factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema"); //$NON-NLS-1$ //$NON-NLS-2$
    // The stream is handed to the factory, not read here. It is consumed when the builder is
    // created, so it must stay open until this method returns.
    factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", schemaInputStream); //$NON-NLS-1$
    return factory.newDocumentBuilder();
  }

  //-----------------------------------------------------------------------------------//
  //                         XML CREATING / READING / WRITING                          //
  //-----------------------------------------------------------------------------------//

  /**
   * Creates and returns dom document for given input stream.
   * @param xmlInputStream input stream with xml content
   * @return dom document for given input stream
   * @exception XMLException wrapper for SAXException and IOException
   */
  public static Document getXmlDocument(InputStream xmlInputStream) throws XMLException {
    Document document = null;
    try {
      document = getXmlDocumentBare(xmlInputStream);
    }
    catch (SAXException | IOException e) {
      Logger.getLogger().error(e);
      throw new XMLException("Xml util: creating xml document.", e); //$NON-NLS-1$
    }
    return document;
  }

  /**
   * Creates and returns dom document for given input source.
   * @param inputSource
   * @return requested dom document
   */
  public static Document getXmlDocument(InputSource inputSource) throws XMLException {
    Document document = null;
    try {
      document = getXmlDocumentBare(inputSource);
    }
    catch (SAXException | IOException e) {
      Logger.getLogger().error(e);
      throw new XMLException("Xml util: creating xml document.", e); //NON-NLS
    }
    return document;
  }

  /**
   * Creates and returns dom document for given input stream.
   * @param xmlInputStream input stream with xml content to be loaded
   * @return dom document for given input stream
   * @exception XMLException General xml utility exception
   * @exception SAXException parser wrapper exception
   * @exception IOException general IO exception during reading input stream
   */
  public static Document getXmlDocumentBare(InputStream xmlInputStream) throws XMLException,
                                                                              SAXException,
                                                                              IOException {
    // _BUILDER is null only if the static initialiser failed to configure the factory. Each entry
    // point reports this as an XMLException instead of a NullPointerException.
    if (_BUILDER == null) {
      throw new XMLException("Xml util: creating xml document."); //NON-NLS
    }

    Document document;
    // A single DocumentBuilder instance is shared by every caller. DocumentBuilder is not thread
    // safe, so every use of it is serialised on the instance.
    synchronized (_BUILDER) {
      document = _BUILDER.parse(xmlInputStream);
    }

    return document;
  }

  /**
   * Creates and returns dom document for given input source.
   * @param source input source with xml content to be loaded
   * @return dom document for given input stream
   * @exception XMLException General xml utility exception
   * @exception SAXException parser wrapper exception
   * @exception IOException general IO exception during reading input stream
   */
  public static Document getXmlDocumentBare(InputSource source) throws SAXException,
                                                                       IOException,
                                                                       XMLException {
    if (_BUILDER == null) {
      throw new XMLException("Xml util: creating xml document."); //NON-NLS
    }

    Document document;
    synchronized (_BUILDER) {
      document = _BUILDER.parse(source);
    }

    return document;
  }

  /**
   * Returns first child element node for given element or null if no such element exists.
   */
  public static Element extractFirstElement(Element element) {
    NodeList nodes = element.getChildNodes();

    Node node;
    // The loop uses != on the length. The list is live but is only read here.
    for (int i = 0, len = nodes.getLength(); i != len; ++i) {
      node = nodes.item(i);
      if (node instanceof Element) {
        return (Element)node;
      }
    }

    return null;
  }

  /**
   * Saves XML document into the output stream. Wrapper calling proper method with null value as last parameter.
   */
  public static void writeXmlDocument(Document document,
                                      OutputStream out)
                                        throws XMLException {
    writeXmlDocument(document, out, (String)null);
  }

  /**
   * Saves XML document into the output stream. Wrapper calling proper method with encoding value.
   */
  public static void writeXmlDocument(Document document,
                                      OutputStream out,
                                      String encoding)
                                        throws XMLException {
    Properties props = new Properties();
    if (encoding != null) {
      props.setProperty(OutputKeys.ENCODING, encoding);
    }
    writeXmlDocument(document, out, props);
  }

  /**
   * Saves XML document into the output stream.
   * @param document document to be saved
   * @param out output stream to be written to
   * @param customProperties list of custom output properties
   */
  public static void writeXmlDocument(Document document,
                                      OutputStream out,
                                      Properties customProperties)
                                        throws XMLException {
    try {
      Transformer tr = prepareTransformer(customProperties);

      // create Xml document
      tr.transform(new DOMSource(document), new StreamResult(out));
    }
    catch (TransformerException te) {
      Logger.getLogger().error(te);
      throw new XMLException("Xml util: writing xml document.", te); //$NON-NLS-1$
    }
  }

  private static Transformer prepareTransformer(Properties customProperties) throws TransformerConfigurationException {
    Transformer tr = getTransformerFactory().newTransformer();
    tr.setOutputProperty("method", "xml"); //NON-NLS
    tr.setOutputProperty("indent", "yes"); //NON-NLS
    // set positive value to force indent
    try {
      // Implementations that do not know this key throw IllegalArgumentException. It is ignored
      // and the default indentation stays.
      tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
    }
    catch (IllegalArgumentException e) {
      //ignore this; the property above is not supported by every implementation
    }
  
    if (customProperties != null) {
      for (Object key : customProperties.keySet()) {
        // Custom properties are applied last, so they override method, indent and indent amount.
        tr.setOutputProperty((String)key, customProperties.getProperty((String)key));
      }
    }
    return tr;
  }

  /**
   * Converts <code>document</code> into a <code>String</code>
   * @param document
   * @return <code>String</code> representation of passed <code>document</code>.
   * @throws XMLException
   */
  public static String toString(Document document) throws XMLException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      writeXmlDocument(document, baos);
    }
    finally {
      IOUtils.close(baos);
    }
    // The bytes are decoded as UTF-8, the encoding the transformer writes by default.
    return new String(baos.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * Checks whether given xml node is of given type.
   * @param node xml node to be verified
   * @param sElementType expected node name
   * @exception XMLReadException thrown if passed node is null or isn't of the expected type
   */
  public static void checkNodeType(Node node,
                                   String sElementType)
                                     throws XMLReadException {
    if (node == null || !sElementType.equals(node.getNodeName())) {
      throw new XMLReadException(sElementType, node);
    }
  }

  //-----------------------------------------------------------------------//
  //                              READING                                  //
  //-----------------------------------------------------------------------//

  /**
   * Finds and returns next Element node sibling to a given node.
   */
  public static Element getNextElementSibling(Node node) {
    do {
      // The search starts at the next sibling, so the node itself is never returned. The result is
      // null when no element follows.
      node = node.getNextSibling();
    }
    while (node != null && !(node instanceof Element));
    return (Element)node;
  }

  /**
   * Returns first element child of a given node.
   */
  public static Element getFirstElementChild(Node node) {
    for (node = node.getFirstChild(); node != null && !(node instanceof Element); node = node.getNextSibling()) {
      // keep looking for first element child
    }
    return (Element)node;
  }

  /**
   * Finds and returns empty xml document.
   * @exception XMLException wrapper for possible errors
   */
  public static Document getCleanXmlDocument() throws XMLException {
    if (_BUILDER == null) {
      throw new XMLException("Xml util: creating xml document."); //NON-NLS
    }

    Document document;
    synchronized (_BUILDER) {
      document = _BUILDER.newDocument();
    }

    return document;
  }

  /**
   * Finds and returns xml node of given name in passed parent node.
   * @param parent parent node
   * @param sSubnodeName name of node to be returned
   * @return xml node of a given name
   * @exception XMLException thrown also if node hasn't been found
   */
  public static Element findNodeByName(Node parent, String sSubnodeName) throws XMLException {
    Element retValue = findNodeByName2(parent, sSubnodeName);

    if (retValue == null) {
      throw new XMLReadException("Xml util:  node name :" + sSubnodeName + " not found"); // $NON-NLS // $NON-NLS-1$ //$NON-NLS-2$
    }
    return retValue;
  }

  /**
   * Finds and returns xml node of given name in passed parent node.
   * @param parent parent node
   * @param sSubnodeName name of node to be returned
   * @return xml node of a given name or <code>null</code> if node hasn't been found.
   * @exception XMLException
   */

  public static Element findNodeByName2(Node parent, String sSubnodeName) throws XMLException {
    if (parent == null) {
      Logger.getLogger().errorTrace("Xml util:  null node as a function argument"); // $NON-NLS-1$
      throw new XMLException("Xml util:  null node as a function argument"); // $NON-NLS-1$
    }

    if ((sSubnodeName == null) || (sSubnodeName.trim().length() <= 0)) {
      Logger.getLogger().errorTrace("Xml util:  null node name as a function argument"); // $NON-NLS-1$
      throw new XMLException("Xml util:  null or zero length node name as a function argument"); // $NON-NLS-1$
    }

    Node retValue = null;

    NodeList subNodes = parent.getChildNodes();
    int subNodesLength = subNodes.getLength();

    for (int i = 0; i < subNodesLength; i++) {
      Node node = subNodes.item(i);
      if ((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().equals(sSubnodeName))) {
        retValue = node;
        break;
      }
    }
    return (Element)retValue;
  }

  /**
   * Finds and returns xml nodes of given name in passed parent node.
   * @param parent parent node
   * @param sSubnodeName name of nodes to be returned
   * @return list of xml nodes of a given name
   * @exception XMLException
   */
  public static List<Node> findListNodesByName(Node parent, String sSubnodeName)
                                                 throws XMLException {
    List<Node> nodeListRetValue = XMLUtil.findListNodesByName2(parent, sSubnodeName);
    // An empty result is treated as "not found" and raised as XMLReadException.
    if ((nodeListRetValue == null) || (nodeListRetValue.size() <= 0)) {
      throw new XMLReadException("Xml util: list node name :" + sSubnodeName // $NON-NLS-1$
                                 + " not found"); // $NON-NLS-1$
    }

    return nodeListRetValue;
  }

  /**
   * Returns child elements of given name in passed parent node; empty list if there are none.
   */
  public static List<Node> findListNodesByName2(Node parent, String sSubnodeName)
                                                  throws XMLException {
    if ((parent == null) || (sSubnodeName == null) || (sSubnodeName.trim().length() <= 0)) {
      Logger.getLogger().errorTrace("Xml util: null parent node or subnode name finding list by names"); // $NON-NLS-1$
      throw new XMLException("Xml util: null node or subnode name finding list by name"); // $NON-NLS-1$
    }

    NodeList subNodes = parent.getChildNodes();

    // Non-element children and elements with other names are skipped.
    if ((subNodes == null) || (subNodes.getLength() <= 0)) {
      return Collections.emptyList();
    }

    int subNodesLength = subNodes.getLength();
    List<Node> nodes = new ArrayList<>(subNodesLength);
    for (int i = 0; i < subNodesLength; i++) {
      Node nodeItem = subNodes.item(i);
      if ((nodeItem.getNodeType() != Node.ELEMENT_NODE) || (!nodeItem.getNodeName().equals(sSubnodeName))) {
        continue;
      }
      nodes.add(nodeItem);
    }
    return nodes;
  }

  /**
   * Returns first text or CDATA value of the given element node.
   * @param parent node
   * @return text value of the node
   * @exception XMLException
   */
  public static String getStringNodeValue(Node parent) throws XMLException {
    String sRetValue = XMLUtil.getStringNodeValue3(parent);

    if (sRetValue == null) {
      Logger.getLogger().errorTrace("Xml util:  node: " + parent.getNodeName() // $NON-NLS-1$
                                    + " is not a text type"); // $NON-NLS-1$
      throw new XMLReadException("Xml util:  node: " + parent.getNodeName() // $NON-NLS-1$
                                 + " is not a text type"); // $NON-NLS-1$
    }
    return sRetValue;
  }

  public static String getStringNodeValue2(Node parent) throws XMLException {
    String sRetValue = XMLUtil.getStringNodeValue3(parent);
    if (sRetValue == null) {
      sRetValue = ""; //$NON-NLS-1$
    }
    return sRetValue;
  }

  /**
   * The result is null for non-element nodes and for elements without a text or CDATA child.
   */
  public static String getStringNodeValue3(Node parent) throws XMLException {
    String sRetValue = null;
    if (parent == null) {
      Logger.getLogger().errorTrace("Xml util:  null node as a function argument"); // $NON-NLS-1$
      throw new XMLException("Xml util:  null node as a function argument"); // $NON-NLS-1$
    }
    if (parent.getNodeType() == Node.ELEMENT_NODE) {
      NodeList childList = parent.getChildNodes();
      int childListLength = childList.getLength();
      for (int i = 0; i < childListLength; i++) {
        Node node = childList.item(i);
        try {
          // Only the first text or CDATA child counts. For <a>x<b/>y</a> the result is "x".
          if ((node.getNodeType() == Node.TEXT_NODE) || (node.getNodeType() == Node.CDATA_SECTION_NODE)) {
            sRetValue = node.getNodeValue();
            break;
          }
        }
        catch (DOMException domException) {
          // Other DOMException codes are swallowed, and the loop moves on to the next child.
          if (domException.code == DOMException.DOMSTRING_SIZE_ERR) {
            throw new XMLReadException("Xml util: node: " // $NON-NLS-1$
                                       + parent.getNodeName() + " too long text value"); // $NON-NLS-1$
          }
        }
      }
    }
    return sRetValue;
  }

  /**
   * Returns list of values which are stored iside given node.
   * @param parent dom core node
   * @return set of values stored in given node
   * @exception XMLException
   */
  public static List<String> getListTextNodesValues(Node parent) throws XMLException {
    if (parent == null) {
      Logger.getLogger().errorTrace("Xml util:  null node as a function argument"); // $NON-NLS-1$
      throw new XMLException("Xml util:  null node as a function argument"); // $NON-NLS-1$
    }

    List<String> retValue = null;
    if (parent.getNodeType() == Node.ELEMENT_NODE) {
      retValue = new ArrayList<>();
      NodeList childList = parent.getChildNodes();
      int childListLength = childList.getLength();
      for (int i = 0; i < childListLength; i++) {
        Node node = childList.item(i);
        try {
          if (node.getNodeType() == Node.TEXT_NODE) {
            // Whitespace-separated tokens from every text child are collected. CDATA sections are
            // skipped. For "1 2\n3" the result is [1, 2, 3].
            StringTokenizer values = new StringTokenizer(node.getNodeValue().trim());

            while (values.hasMoreTokens()) {
              retValue.add(values.nextToken());
            }
          }
        }
        catch (DOMException domException) {
          if (domException.code == DOMException.DOMSTRING_SIZE_ERR) {
            throw new XMLReadException("Xml util: node :" + parent.getNodeName() // $NON-NLS-1$
                                       + " too long text value"); // $NON-NLS-1$
          }
        }
      }
    }

    // Only a non-element node ends up here. An element with no text still returns an empty list.
    if (retValue == null) {
      Logger.getLogger().errorTrace("Xml util:  node: " + parent.getNodeName() // $NON-NLS-1$
                                    + " is not a text type"); // $NON-NLS-1$
      throw new XMLReadException("Xml util:  node: " + parent.getNodeName() // $NON-NLS-1$
                                 + " is not a text type"); // $NON-NLS-1$
    }

    return retValue;
  }

  /**
   * Returns boolean value of the passed node text; true only for "true" (ignoring case).
   * @param node dom node to get boolean value.
   * @exception XMLException
   */
  public static boolean getBooleanNodeValue(Node node) throws XMLException {
    return Boolean.valueOf(getNonTrivialString(node)).booleanValue();
  }

  /**
   * Returns value of double type after checking if property value of the passed node is double type.
   * @param node dom node to get double value.
   * @exception XMLException
   */
  public static double getDoubleNodeValue(Node node) throws XMLException {
    double dRetValue = 0;
    try {
      // Only the double path trims again here. getNonTrivialString has already trimmed the text.
      dRetValue = Double.parseDouble(getNonTrivialString(node).trim());
    }
    catch (NumberFormatException exception) {
      Logger.getLogger().errorTrace("Xml util: " // $NON-NLS-1$
                                    + node.getNodeName() + " double value not defined "); // $NON-NLS-1$
      Logger.getLogger().error(exception);
      throw new XMLReadException("Xml util: " // $NON-NLS-1$
                                 + node.getNodeName() + " double value not defined "); // $NON-NLS-1$
    }

    return (dRetValue);
  }

  /**
   * Returns value of float type after checking if property value of the passed node is float type.
   * @param node dom node to get float value.
   * @exception XMLException
   */

  public static float getFloatNodeValue(Node node) throws XMLException {
    float retValue = 0;
    try {
      retValue = Float.parseFloat(getNonTrivialString(node));
    }
    catch (NumberFormatException exception) {
      Logger.getLogger().errorTrace("Xml util: " // $NON-NLS-1$
                                    + node.getNodeName() + " double value not defined "); // $NON-NLS-1$
      Logger.getLogger().error(exception);
      throw new XMLReadException("Xml util: " // $NON-NLS-1$
                                 + node.getNodeName() + " double value not defined "); // $NON-NLS-1$
    }
    return (retValue);
  }

  /**
   * Returns int value after checking if property value of the passed node is int type.
   * @param node dom node to get int value.
   * @exception XMLException
   */

  public static int getIntNodeValue(Node node) throws XMLException {
    try {
      return Integer.parseInt(getNonTrivialString(node));
    }
    catch (NumberFormatException exception) {
      Logger.getLogger().errorTrace("Xml util: " // $NON-NLS-1$
                                    + node.getNodeName() + " integer value not defined "); // $NON-NLS-1$
      Logger.getLogger().error(exception);
      throw new XMLReadException("Xml util: " // $NON-NLS-1$
                                 + node.getNodeName() + " integer value not defined "); // $NON-NLS-1$
    }
  }

  /**
   * Returns long value after checking if property value of the passed node is long type.
   * @param node dom node to get long value.
   * @exception XMLException
   */
  public static long getLongNodeValue(Node node) throws XMLException {
    try {
      return Long.parseLong(getNonTrivialString(node));
    }
    catch (NumberFormatException exception) {
      Logger.getLogger().errorTrace("Xml util: " // $NON-NLS-1$
                                    + node.getNodeName() + " long value not defined "); // $NON-NLS-1$
      Logger.getLogger().error(exception);
      throw new XMLReadException("Xml util: " // $NON-NLS-1$
                                 + node.getNodeName() + " long value not defined "); // $NON-NLS-1$
    }
  }

  private static String getNonTrivialString(Node node) throws XMLException {
    String sValue = XMLUtil.getStringNodeValue(node).trim();
    if (sValue.length() == 0) {
      Logger.getLogger().errorTrace("Xml util: " // $NON-NLS-1$
                                    + node.getNodeName() + " long value not defined "); // $NON-NLS-1$
      throw new XMLReadException("Xml util: " // $NON-NLS-1$
                                 + node.getNodeName() + " long value not defined "); // $NON-NLS-1$
    }
    return sValue;
  }

  /**
   * Returns value of given attribute of a given node.
   * If for some reason attribute value can not be parsed return default value.
   */
  public static int getIntAttribute(Element element, String sAttributeName, int defaultValue) {
    int result = defaultValue;
    // The value is read with the full-check variant. Any parse error silently leaves the default.
    if (XMLUtil.hasAttribute(element, sAttributeName)) {
      try {
        result = XMLUtil.getIntAttribute(element, sAttributeName);
      }
      catch (XMLException e) {// ignore exceptions!
      }
    }
    return result;
  }

  /**
   * Returns value of given attribute of a given node.
   * If for some reason attribute value can not be parsed return default value.
   */
  public static int getIntAttribute(Node node, String sAttributeName, int defaultValue) {
    if (!XMLUtil.hasAttribute(node, sAttributeName)) {
      return defaultValue;
    }

    try {
      return getIntAttribute(node, sAttributeName);
    }
    catch (XMLException e) {
      // Unlike the Element overload, a bad value is logged before the default is returned.
      Logger.getLogger().error(e);
    }

    return defaultValue;
  }

  /**
   * Returns value of a given attribute of a given node.
   * @param node parent node
   * @param sAttributeName requested attribute name
   * @return int value of given attribute
   * @exception XMLException
   */
  public static int getIntAttribute(Node node, String sAttributeName) throws XMLException {
    return (XMLUtil.getIntAttribute(XMLUtil.getAttributeNode(node, sAttributeName)));
  }

  /**
   * Returns value of a given attribute
   * @param defaultValue default value if attribute not be parsed to int
   */
  public static int getIntAttribute(Attributes attributes, String sAttributeName, int defaultValue) {
    if (attributes == null) {
      return defaultValue;
    }
    if (sAttributeName == null) {
      return defaultValue;
    }
    try {
      // Integer.parseInt throws NumberFormatException for null, so a missing attribute also gives
      // the default.
      return Integer.parseInt(attributes.getValue(sAttributeName));
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Returns value of A given attribute of a given node.
   */
  public static String getStringAttribute(Node node, String sAttributeName, String defaultValue) {
    String result = defaultValue;
    if (XMLUtil.hasAttribute(node, sAttributeName)) {
      try {
        result = XMLUtil.getAttribute(node, sAttributeName);
      }
      catch (XMLException e) {// ignore exceptions!
      }
    }
    return result;
  }

  /**
   * Returns int value of given node after checking if its value is of int type.
   */
  public static int getIntAttribute(Node node) throws XMLException {
    String attributeValue = XMLUtil.getNonTrivialAttribute(node);

    try {
      return Integer.parseInt(attributeValue);
    }
    catch (NumberFormatException exc) {
      Logger.getLogger().errorTrace("Xml util: " // $NON-NLS-1$
                                    + attributeValue + " value wrong defined"); // $NON-NLS-1$
      throw new XMLReadException("Xml util: " // $NON-NLS-1$
                                 + attributeValue + " value wrong defined"); // $NON-NLS-1$
    }
  }

  private static String getNonTrivialAttribute(Node node) throws XMLException {
    String attributeValue = XMLUtil.getAttribute(node);
    if (UString.isEmpty(attributeValue)) {
      Logger.getLogger().errorTrace("Xml util: value not defined"); // $NON-NLS-1$
      throw new XMLReadException("Xml util: value not defined"); // $NON-NLS-1$
    }
    return attributeValue;
  }

  /**
   * Returns float value of given node
   */
  public static float getFloatAttribute(Node node, String sAttributeName) throws XMLException {
    return (XMLUtil.getFloatAttribute(XMLUtil.getAttributeNode(node, sAttributeName)));
  }

  /**
   * Returns float value of given node after checking if its value is of float type.
   */
  public static float getFloatAttribute(Node node) throws XMLException {
    String attributeValue = XMLUtil.getNonTrivialAttribute(node);

    try {
      return Float.parseFloat(attributeValue);
    }
    catch (NumberFormatException exc) {
      Logger.getLogger().errorTrace("Xml util: " // $NON-NLS-1$
                                    + attributeValue + " value wrong defined"); // $NON-NLS-1$
      throw new XMLReadException("Xml util: " // $NON-NLS-1$
                                 + attributeValue + " value wrong defined"); // $NON-NLS-1$
    }
  }

  /**
   * Returns long value of attribute of a given name from a given node
   */
  public static long getLongAttribute(Node node, String sAttributeName) throws XMLException {
    return (XMLUtil.getLongAttribute(XMLUtil.getAttributeNode(node, sAttributeName)));
  }

  /**
   * Returns long value of given node after checking if its value is of long type.
   */
  public static long getLongAttribute(Node node) throws XMLException {
    String attributeValue = XMLUtil.getNonTrivialAttribute(node);

    try {
      return Long.parseLong(attributeValue, 10);
    }
    catch (NumberFormatException exc) {
      Logger.getLogger().errorTrace("Xml util: Value isn't an integer"); // $NON-NLS-1$
      throw new XMLReadException("Xml util:  Value isn't an integer"); // $NON-NLS-1$
    }
  }

  /**
   * Returns boolean value of an attribute of a given name from a given node.
   */
  public static boolean getBoolAttribute(Node node, String sAttributeName) throws XMLException {
    return (XMLUtil.getBoolAttribute(XMLUtil.getAttributeNode(node, sAttributeName)));
  }

  private static Node getAttributeNode(Node node, String sAttributeName) throws XMLException {
    if ((node == null) || (sAttributeName == null) || (sAttributeName.trim().length() <= 0)) {
      Logger.getLogger().errorTrace("Xml util:  get null function argument "); // $NON-NLS-1$
      throw new XMLException("Xml util:  get null function argument "); // $NON-NLS-1$
    }

    NamedNodeMap attributes = node.getAttributes();
    // A node with no attribute map, such as a text node, makes this throw NullPointerException.
    Node attribute = attributes.getNamedItem(sAttributeName);
    return attribute;
  }

  /**
   * Returns true if node has attribute of a given name from a given node otherwise returns false.
   */
  public static boolean hasAttribute(Node node, String sAttributeName) {
    // node must be non-null and have an attribute map. A null name simply finds nothing.
    NamedNodeMap attributes = node.getAttributes();
    if (attributes.getNamedItem(sAttributeName) != null) {
      return true;
    }
    return false;
  }

  /**
   * Returns boolean value of given attribute after checking if its value is of boolean type.
   */
  public static boolean getBoolAttribute(Node node) throws XMLException {
    String sAttributeValue = XMLUtil.getAttribute(node);
    if (UString.isEmpty(sAttributeValue)) {
      Logger.getLogger().errorTrace("Xml util: value not defined"); // $NON-NLS-1$
      throw new XMLReadException("Xml util: value not defined"); // $NON-NLS-1$
    }
    // A non-empty value other than "true", ignoring case, yields false rather than an error.
    return Boolean.valueOf(sAttributeValue).booleanValue();
  }

  /**
   * Returns bool value of a given node if the node has this attribute. If not returned is default value.
   */
  public static boolean getBoolAttribute(Node node, String sAttributeName, boolean defaultValue) {
    boolean result = defaultValue;
    if (XMLUtil.hasAttribute(node, sAttributeName)) {
      try {
        result = XMLUtil.getBoolAttribute(node, sAttributeName);
      }
      catch (XMLException e) {// ignore exceptions!
      }
    }
    return result;
  }

  /**
   * Returns string value of a given attribute of a given node.
   */
  public static String getAttribute(Node node, String sAttributeName) throws XMLException {
    Node attribute = XMLUtil.getAttributeNode(node, sAttributeName);
    return (XMLUtil.getAttribute(attribute));
  }

  /**
   * Returns string value of a given node.
   */
  public static String getAttribute(Node node) throws XMLException {
    if (node == null) {
      Logger.getLogger().errorTrace("Xml util:  null node as a function argument "); // $NON-NLS-1$
      throw new XMLException("Xml util:  null node as a function argument "); // $NON-NLS-1$
    }

    if (node.getNodeType() != Node.ATTRIBUTE_NODE) {
      Logger.getLogger().errorTrace("Xml util: Node is not Attribute type"); // $NON-NLS-1$
      throw new XMLReadException("Xml util: Node in not Attribute type"); // $NON-NLS-1$
    }
    try {
      // The value is returned as is, without trimming.
      return node.getNodeValue();
    }
    catch (DOMException domException) {
      if (domException.code == DOMException.DOMSTRING_SIZE_ERR) {
        throw new XMLReadException("Xml util: attribute node value string too long"); // $NON-NLS-1$
      }
      throw new XMLReadException("Xml util: " // $NON-NLS-1$
                                 + domException.getMessage());
    }
  }

  /**
   * If such property doesn't exist the default value is returned, so there always will be value.
   * @param parent - parent node
   * @param sTagName - tag name
   * @param sDefaultString - default string value
   * @return trimmed node text value, if node not exists then default value is returned.
   */
  public static String getString(Node parent, String sTagName, String sDefaultString) throws XMLException {
    try {
      Node tagNode = XMLUtil.findNodeByName2(parent, sTagName);
      if (tagNode == null) {
        return sDefaultString;
      }
      // The value is trimmed here. An element without text or CDATA throws XMLReadException, which
      // the catch turns into the default.
      return XMLUtil.getStringNodeValue(tagNode).trim();
    }
    catch (XMLReadException e) {
      return sDefaultString;
    }
  }

  /**
   * @return boolean value of a given node based on the node text,
   * if node not exists then bDefaultValue value is returned.
   */
  public static boolean getBoolean(Node parent, String sTagName, boolean bDefaultValue) throws XMLException {
    try {
      // Any text other than "true", ignoring case, yields false. Only a missing node or empty text
      // gives the default.
      return XMLUtil.getBooleanNodeValue(XMLUtil.findNodeByName(parent, sTagName));
    }
    catch (XMLReadException e) {
      return bDefaultValue;
    }
  }

  /**
   * @return double value of a tag node based on the node text,
   * if node not exists then default value is returned.
   */
  public static double getDouble(Node parent, String sTagName, double dDefaultValue) throws XMLException {
    try {
      return XMLUtil.getDoubleNodeValue(XMLUtil.findNodeByName(parent, sTagName));
    }
    catch (XMLReadException e) {
      return dDefaultValue;
    }
  }

  /**
   * @return float value of a tag node based on the node text,
   * if node not exists then default value is returned.
   * @param parent - parent node
   * @param sTagName tag name
   * @param fDefaultValue default float value
   */
  public static float getFloat(Node parent, String sTagName, float fDefaultValue) throws XMLException {
    try {
      return XMLUtil.getFloatNodeValue(XMLUtil.findNodeByName(parent, sTagName));
    }
    catch (XMLReadException e) {
      return fDefaultValue;
    }
  }

  /**
   * @return int value of a tag node based on the node text,
   * if node not exists then default value is returned.
   * @param parent - parent node
   * @param sTagName tag name
   * @param iDefaultValue default int value
   */
  public static int getInt(Node parent, String sTagName, int iDefaultValue) throws XMLException {
    try {
      return XMLUtil.getIntNodeValue(XMLUtil.findNodeByName(parent, sTagName));
    }
    catch (XMLReadException e) {
      return iDefaultValue;
    }
  }

  /**
   * @return long value of a tag node based on the node text,
   * if node not exists then default value is returned.
   * @param parent - parent node
   * @param sTagName tag name
   * @param lDefaultValue default long value
   */
  public static long getLong(Node parent, String sTagName, long lDefaultValue) throws XMLException {
    try {
      return XMLUtil.getLongNodeValue(XMLUtil.findNodeByName(parent, sTagName));
    }
    catch (XMLReadException e) {
      return lDefaultValue;
    }
  }

  /**
   * Returns all double values of all sub nodes with given name in given parent node.
   * If parent node doesn't have any sub nodes of given name
   * then exception is thrown.
   */
  public static double[] getDoubleArray(Node parent, String sTagName) throws XMLException {
    double[] adRetValue = null;
    int dataSize;
    List<Node> data;
    int i;

    if ((parent == null) || (sTagName == null) || (sTagName.trim().length() <= 0)) {
      Logger.getLogger().errorTrace("Xml util:  null parent or tag name for getting double array"); // $NON-NLS-1$
      throw new XMLException("Xml util:  null parent or tag name for getting double array"); // $NON-NLS-1$
    }

    data = findListNodesByName(parent, sTagName);

    // findListNodesByName has already thrown for an empty list, so this check does not fire.
    if (data.isEmpty()) {
      throw new XMLReadException("Xml util:  null or empty data list getting double array"); // $NON-NLS-1$      
    }

    dataSize = data.size();
    adRetValue = new double[dataSize];

    for (i = 0; i < dataSize; i++) {
      adRetValue[i] = XMLUtil.getDoubleNodeValue(data.get(i));
    }

    return adRetValue;
  }

  /**
   * Searches a given parent node for children nodes of a given name, then reads and returns their values
   */
  public static String[] getStringArray(Node parent, String sTagName) throws XMLException {
    String[] asRetValue = null;
    int dataSize;
    List<Node> data;
    int i;

    if ((parent == null) || (sTagName == null) || (sTagName.trim().length() <= 0)) {
      Logger.getLogger().errorTrace("Xml util:  null parent node or tag name getting string array"); // $NON-NLS-1$
      throw new XMLException("Xml util:  null parent node or tag name getting string array"); // $NON-NLS-1$
    }

    data = findListNodesByName(parent, sTagName);
    dataSize = data.size();

    asRetValue = new String[dataSize];
    for (i = 0; i < dataSize; i++) {
      asRetValue[i] = XMLUtil.getStringNodeValue(data.get(i));
    }

    return asRetValue;
  }

  //-----------------------------------------------------------------------//
  //                              WRITING                                    //    
  //-----------------------------------------------------------------------//

  /**
   * Adds child text node with given tag name and given text value to a given parent node.
   */

  public static Element appendTagAndTextValue(Document document, Node parent, String sTagName, String sValue) throws XMLException,
                                                                                                                     XMLWriteException {
    Element textValueParent;
    if (parent == null) {
      Logger.getLogger().errorTrace("Xml util: null parent node for node appending"); // $NON-NLS-1$
      throw new XMLException("Xml util: null parent node for node appending "); // $NON-NLS-1$
    }

    // Documents are accepted as parents as well. A document that already has a root element makes
    // appendChild throw.
    if (parent.getNodeType() != Node.ELEMENT_NODE && parent.getNodeType() != Node.DOCUMENT_NODE) {
      Logger.getLogger().errorTrace("Xml util:  parent node is not ELEMENT or DOCUMENT node type"); // $NON-NLS-1$ 
      throw new XMLException("Xml util: parent node is not ELEMENT or DOCUMENT node type");
    }

    // The element is created and filled before it is attached. A failure in creation leaves the
    // parent unchanged.
    textValueParent = XMLUtil.createElementFromTagName(document, sTagName);
    XMLUtil.appendTextNodeForElement(document, textValueParent, sValue);

    try {
      parent.appendChild(textValueParent);
    }
    catch (DOMException de) {
      Logger.getLogger().error(de);
      throw new XMLWriteException("Xml util:  appending node"); // $NON-NLS-1$
    }
    return textValueParent;
  }

  /**
   * Creates xml element with given tag name. Element is unattached to its parent (xml tag tree) node.
   */
  public static Element createElementFromTagName(Document document, String sTagName) throws XMLException,
                                                                                            XMLWriteException {
    if (document == null || sTagName == null || sTagName.trim().length() <= 0) {
      Logger.getLogger().errorTrace("Xml util: get null function argument"); // $NON-NLS-1$
      throw new XMLException("Xml util: get null function argument"); // $NON-NLS-1$
    }

    Element element = null;
    try {
      element = document.createElement(sTagName);
    }
    catch (DOMException de) {
      Logger.getLogger().error(de);
      throw new XMLWriteException("Xml util:  element creating " + sTagName); // $NON-NLS-1$
    }
    return element;
  }

  /**
   * Creates, and appends to a given parent node new xml element of a given tag name
   */
  public static Element createChildElement(Document document, Node parent, String sTagName) throws XMLException,
                                                                                                   XMLWriteException {
    if (parent == null || (parent.getNodeType() != Node.ELEMENT_NODE && parent.getNodeType() != Node.DOCUMENT_NODE)) {
      Logger.getLogger().errorTrace("Xml util: null parent node for element, creating or parent is not element or document type"); // $NON-NLS-1$
      throw new XMLException("Xml util: null node for element, creating or parent is not element or document type"); // $NON-NLS-1$
    }

    Element element = XMLUtil.createElementFromTagName(document, sTagName);

    try {
      parent.appendChild(element);
    }
    catch (DOMException de) {
      Logger.getLogger().error(de);
      throw new XMLWriteException("Xml util: cannot append child element"); // $NON-NLS-1$
    }

    return element;
  }

  /**
   * Creates a Text node
   */
  public static void appendTextNodeForElement(Document document, Element parent, String sTextValue) throws XMLException,
                                                                                                            XMLWriteException {
    if ((document == null) || (parent == null) || (sTextValue == null)) {
      Logger.getLogger().errorTrace("Xml util: get null function argument"); // $NON-NLS-1$
      throw new XMLException("Xml util: get null function argument"); // $NON-NLS-1$
    }

    Text textNode = null;

    try {
      textNode = document.createTextNode(sTextValue);
      parent.appendChild(textNode);
    }
    catch (DOMException de) {
      Logger.getLogger().error(de);
      throw new XMLWriteException("Xml util:  appending text node" + sTextValue); // $NON-NLS-1$
    }
  }

  /**
   * Sets integer value for a given attribute of a given node.
   */
  public static void setIntAttribute(Element element, String sAttributeName, int iValue) {
    XMLUtil.setAttribute(element, sAttributeName, String.valueOf(iValue));
  }

  /**
   * Sets text value for a given attribute of a given node.
   */
  public static void setStringAttribute(Element element, String sAttributeName, String sValue) {
    XMLUtil.setAttribute(element, sAttributeName, sValue);
  }

  /**
   * Sets text value for a given attribute of a given node.
   */
  public static void setAttribute(Node element, String sAttributeName, String sValue) throws XMLException,
                                                                                             XMLWriteException {
    if (element == null || element.getNodeType() != Node.ELEMENT_NODE) {
      Logger.getLogger().errorTrace("Xml util: parent parent for setting int "); // $NON-NLS-1$
      throw new XMLException("Xml util: null parent for setting int "); // $NON-NLS-1$
    }

    if (sAttributeName == null || sAttributeName.trim().length() <= 0) {
      Logger.getLogger().errorTrace("Xml util: null tag name for setting int "); // $NON-NLS-1$
      throw new XMLException("Xml util: null tag name for setting int "); // $NON-NLS-1$
    }
    try {
      ((Element)element).setAttribute(sAttributeName, sValue);
    }
    catch (DOMException dexc) {
      Logger.getLogger().error(dexc);
      throw new XMLWriteException("Xml util: setting int attribute " + sAttributeName); // $NON-NLS-1$
    }
  }

  /**
   * Adds new node to parent node with given tag name and boolean value.
   * Returned node is parent of added tag node.
   */
  public static Element setBoolean(Document document, Node parent, String sTagName, boolean bValue) throws XMLException,
                                                                                                           XMLWriteException {
    return XMLUtil.appendTagAndTextValue(document, parent, sTagName, String.valueOf(bValue));
  }

  /**
   * Adds new node to parent node with given tag name, integer value and returns
   * parent node of new created child.
   */
  public static Element setInt(Document document, Node parent, String sTagName, int iValue) throws XMLException,
                                                                                                   XMLWriteException {
    return XMLUtil.appendTagAndTextValue(document, parent, sTagName, String.valueOf(iValue));
  }

  /**
   * Adds new node to parent node with a given tag name, float value,
   * and returns parent node of new created child.
   */
  public static Element setFloat(Document document, Node parent, String sTagName, float fValue) throws XMLException,
                                                                                                       XMLWriteException {
    return XMLUtil.appendTagAndTextValue(document, parent, sTagName, String.valueOf(fValue));
  }

  /**
   * Adds new node to parent node with a given tag name, double value,
   * and returns parent node of new created child.
   */
  public static Element setDouble(Document document, Node parent, String sTagName, double dValue) throws XMLWriteException,
                                                                                                          XMLException {
    return XMLUtil.appendTagAndTextValue(document, parent, sTagName, String.valueOf(dValue));
  }

  /**
   * Adds new map to parent node with a given tag name
   */
  public static Element setMap(Document document, Node parent, String sTagName, Map map) throws XMLException,
                                                                                                XMLWriteException {
    if (map == null) {
      Logger.getLogger().errorTrace("Xml util: null tag name or map for setting map "); // $NON-NLS-1$
      throw new XMLException("Xml util: null tag name or map for setting map "); // $NON-NLS-1$
    }

    Element element = XMLUtil.createChildElement(document, parent, sTagName);
    XMLUtil.setIntAttribute(element, _SIZE, map.size());

    Iterator iter = map.entrySet().iterator();

    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      Object key = entry.getKey();
      Object value = entry.getValue();
      // Only entries whose key and value are both IXMLSerializable are written. The size attribute
      // still counts every entry, so it can exceed the number of key elements.
      if (key instanceof IXMLSerializable && value instanceof IXMLSerializable) {
        XMLUtil.setPair(document, element, (IXMLSerializable)key, (IXMLSerializable)value);
      }
    }

    return element;
  }

  private static final String _KEY = "key"; //$NON-NLS-1$
  private static final String _VALUE = "value"; //$NON-NLS-1$
  private static final String _SIZE = "size"; //$NON-NLS-1$

  /**
   * Returns Map which is erad from given node and strored in node with given name.
   */
  public static Map<IXMLSerializable, IXMLSerializable> getMap(Node parentNode, String sTagName) {

    Map<IXMLSerializable, IXMLSerializable> retValMap = new HashMap<IXMLSerializable, IXMLSerializable>();
    List<Node> keys = null;
    Node mapNode = null;
    int iSize = 0;
    try {
      mapNode = XMLUtil.findNodeByName(parentNode, sTagName);
      iSize = XMLUtil.getIntAttribute(mapNode, _SIZE);
      // A missing, empty or unparsable size attribute, or a size of 0, yields an empty map. The
      // size is only a gate; the entries actually read come from the key children.
      if (iSize <= 0) {
        return retValMap;
      }
      keys = XMLUtil.findListNodesByName(mapNode, _KEY);

    }
    catch (Exception exp) { // return default set of values in case of error
      return retValMap;
    }

    for (Node keyNode : keys) {
      try {
        retValMap.put(XMLUtil.getKeyFromPair(keyNode), XMLUtil.getValueFromPair(keyNode));
      }
      catch (Exception exp) {
        // return default set of values in case of error
        Logger.getLogger().error(exp);
      }
    }
    return retValMap;
  }

  /**
   * Adds new List to parent node with a given tag name
   */
  public static Element setList(Document document, Node parent, String sTagName, List list) throws XMLException,
                                                                                                   XMLWriteException {
    if (list == null) {
      Logger.getLogger().errorTrace("Xml util: null tag name or color for setting List "); // $NON-NLS-1$
      throw new XMLException("Xml util: null tag or color name for setting List "); // $NON-NLS-1$
    }

    Element element = XMLUtil.createChildElement(document, parent, sTagName);

    int listSize = list.size();
    int size = 0;
    for (int i = 0; i < listSize; i++) {
      Object value = list.get(i);
      if (value instanceof IXMLSerializable) {
        size++;
        Element valueElement = XMLUtil.createChildElement(document, element, _VALUE);
        XMLUtil.setStringAttribute(valueElement, "class", value.getClass().getName()); //$NON-NLS-1$
        ((IXMLSerializable)value).saveToXml(document, valueElement);
      }
    }

    // Here the size counts only the serialisable items actually written, unlike setMap.
    XMLUtil.setIntAttribute(element, _SIZE, size);
    return element;
  }

  /**
   * Returns List which is read from given node and strored in node with given name
   */
  public static List<IXMLSerializable> getList(Node parentNode, String sTagName) {
    List<IXMLSerializable> result = new ArrayList<IXMLSerializable>();
    List<Node> valueNodes = null;
    Node listNode = null;
    int size;
    try {
      listNode = XMLUtil.findNodeByName(parentNode, sTagName);
      size = XMLUtil.getIntAttribute(listNode, _SIZE);
      if (size <= 0) {
        return result;
      }
      valueNodes = XMLUtil.findListNodesByName(listNode, _VALUE);
    }
    catch (Exception exp) { // return default set of values in case of error
      return result;
    }
    Node valueNode;
    int nodesSize = valueNodes.size();
    for (int i = 0; i < nodesSize; i++) {
      valueNode = valueNodes.get(i);
      try {
        result.add(XMLUtil.getIXMLSerializableObject(valueNode));
      }
      catch (ParasoftException exp) {
        Logger.getLogger().error(exp);
      }

    }
    return result;
  }

  /**
   * Sets pair of objects on a given node.
   * Objects must implements IXMLSerializable
   */
  public static void setPair(Document doc, Node parentNode, IXMLSerializable first, IXMLSerializable second) throws XMLException,
                                                                                                                    XMLWriteException {
    Element key = XMLUtil.createChildElement(doc, parentNode, _KEY);
    XMLUtil.setStringAttribute(key, "class", first.getClass().getName()); //$NON-NLS-1$
    first.saveToXml(doc, key);
    // The value element is nested inside its key element. getValueFromPair relies on that nesting
    // to find it.
    Element value = XMLUtil.createChildElement(doc, key, _VALUE);
    XMLUtil.setStringAttribute(value, "class", second.getClass().getName()); //$NON-NLS-1$
    second.saveToXml(doc, value);
  }

  /**
   * Finds key of a given node using passed parameterless constructor
   */
  public static IXMLSerializable getKeyFromPair(Node keyNode) throws XMLException {
    return XMLUtil.getIXMLSerializableObject(keyNode);
  }

  /**
   * Finds value of a given node using passed parameterless constructor
   */
  public static IXMLSerializable getValueFromPair(Node keyNode) throws XMLException {
    return XMLUtil.getIXMLSerializableObject(XMLUtil.findNodeByName(keyNode, _VALUE));
  }

  public static IXMLSerializable getIXMLSerializableObject(Node node) throws XMLException {
    String sClassName = XMLUtil.getAttribute(node, "class"); //$NON-NLS-1$
    IXMLSerializable s;
    try {
      // The class named in the "class" attribute is loaded and must have an accessible no-argument
      // constructor. The object loads its own state from the same node.
      Class<?> xmlSerClass = Class.forName(sClassName);
      Object obj = xmlSerClass.newInstance();
      // Only instances of IXMLSerializable are accepted, so the cast below cannot fail.
      if (!(obj instanceof IXMLSerializable)) {
        throw new XMLReadException(sClassName + "not instance of IXMLSerializable"); //$NON-NLS-1$
      }
      s = (IXMLSerializable)obj;
    }
    catch (ClassNotFoundException cnfe) {
      Logger.getLogger().error(cnfe);
      throw new XMLReadException(sClassName + " class not found "); //$NON-NLS-1$
    }
    catch (InstantiationException ie) {
      Logger.getLogger().error(ie);
      throw new XMLReadException(sClassName + " cannot instantiate "); //$NON-NLS-1$
    }
    catch (IllegalAccessException ia) {
      Logger.getLogger().error(ia);
      throw new XMLReadException(sClassName + "cannot find proper constructor"); //$NON-NLS-1$
    }
    s.loadFromXml(node);
    return s;
  }

  /**
   * Adds new node with a given new tag name and string value to parent node
   * and returns parent node of new created child.
   */
  public static Element setString(Document document, Node parent, String sTagName, String sValue) throws XMLException,
                                                                                                         XMLWriteException {
    return XMLUtil.appendTagAndTextValue(document, parent, sTagName, sValue);
  }

  /**
   * Adds new node with a given tag name and long value,
   * to parent node and returns parent node of new created child.
   */
  public static Element setLong(Document document, Node parent, String sTagName, long lValue) throws XMLException,
                                                                                                     XMLWriteException {
    return XMLUtil.appendTagAndTextValue(document, parent, sTagName, String.valueOf(lValue));
  }

  /**
   * Adds new node with a given tag name and array string value
   */
  public static void setStringArray(Document document, Node parent, String sTagName, String[] asLabels)
                                                                                                        throws XMLException,
                                                                                                               XMLWriteException {
    // An empty array is rejected rather than writing nothing. Each item becomes a sibling element
    // with the same tag.
    if (asLabels == null || asLabels.length == 0) {
      Logger.getLogger().errorTrace("Xml util: null string array or array non positive array length   "); // $NON-NLS-1$
      throw new XMLException("Xml util: null string array or non positive array length"); // $NON-NLS-1$
    }

    Element element = null;
    for (String asLabel : asLabels) {
      element = XMLUtil.createChildElement(document, parent, sTagName);
      XMLUtil.appendTextNodeForElement(document, element, asLabel);
    }
  }

  /**
   * Adds to parent node a new node with a given tag name for every value of the double array.
   */
  public static void setDoubleArray(Document document, Node parent, String sTagName, double[] adData) throws XMLException,
                                                                                                             XMLWriteException {
    if (adData == null || adData.length == 0) {
      Logger.getLogger().errorTrace("Xml util: null double array or array non positive array length   "); // $NON-NLS-1$
      throw new XMLException("Xml util: null double array or non positive array length"); // $NON-NLS-1$
    }

    Element element = null;
    for (double dValue : adData) {
      element = XMLUtil.createChildElement(document, parent, sTagName);
      XMLUtil.appendTextNodeForElement(document, element, String.valueOf(dValue));
    }
  }

  /**
   * Adds to parent node a new node with a given tag name for every value of the integer array.
   */
  public static void setIntArray(Document document, Node parent, String sTagName, int[] aData) throws XMLException,
                                                                                                      XMLWriteException {
    if (aData == null || aData.length == 0) {
      Logger.getLogger().errorTrace("Xml util: null int array or array non positive array length   "); // $NON-NLS-1$
      throw new XMLException("Xml util: null int array or non positive array length"); // $NON-NLS-1$
    }

    Element element = null;

    for (int iValue : aData) {

      element = XMLUtil.createChildElement(document, parent, sTagName);
      XMLUtil.appendTextNodeForElement(document, element, String.valueOf(iValue));

    }
  }

  /**
   * Perform transformation of an xml document (stored in the xml document file) with given transformation template (xsl rules described in given input stream) and writes results into given file.
   * This transformation is done using given transformer factory in this VM.
   * @param sXmlDocFileName full path to the file with the input xml document
   * @param xslInputStream input stream with xsl rules
   * @param sHtmlFileName full path to the file where transformation results should be stored
   * @param factory transformer factory
   * @param params optional transformation parameters
   * @param sSystemId system id of the xsl input stream
   * @param initializer not used
   * @exception IOException
   * @exception TransformerException
   * @exception SAXException
   * @exception ParserConfigurationException
   */
  public static void xsltTransform(String sXmlDocFileName,
                                   InputStream xslInputStream,
                                   String sHtmlFileName,
                                   TransformerFactory factory,
                                   Map params,
                                   String sSystemId,
                                   IResultProvider provider,
                                   IXSLTVMInitializer initializer) throws IOException,
                                                                          TransformerException,
                                                                          SAXException,
                                                                          ParserConfigurationException {
    // here we call transformation inside this vm
    xsltTransformInThisVM(sXmlDocFileName, xslInputStream, sSystemId, sHtmlFileName, factory, params, provider);
  }

  private static void xsltTransformInThisVM(String sXmlDocFileName,
                                            InputStream xslInputStream,
                                            String sSystemId,
                                            String sHtmlFileName,
                                            TransformerFactory factory,
                                            Map params,
                                            IResultProvider provider) throws TransformerException,
                                                                             IOException,
                                                                             SAXException,
                                                                             ParserConfigurationException {
    if (factory == null) {
      factory = getTransformerFactory();
    }
    // The system id is what lets relative xsl:include and xsl:import paths in the stylesheet
    // resolve.
    InputSource source = new InputSource(sSystemId);
    source.setByteStream(xslInputStream);
    // The stylesheet is parsed through a hardened reader, with DTDs and external entities
    // disabled.
    SAXSource xslSource = new SAXSource(createXMLReader(), source);
    xsltTransform(sXmlDocFileName, xslSource, sHtmlFileName, factory, params, provider);
  }

  /**
   * Perform transformation of an xml document (stored in the xml document file) with given transformation template (xsl rules stored in given file) and writes results into given file.
   * This transformation is done using the default transformer factory.
   * @param sXmlDocFileName full path to the file with the input xml document
   * @param sXslFileName full path to the file with xsl rules
   * @param sHtmlFileName full path to the file where transformation results should be stored
   * @param params optional transformation parameters
   * @exception IOException
   * @exception TransformerException
   * @exception SAXException
   * @exception ParserConfigurationException
   */
  public static void xsltTransform(String sXmlDocFileName,
                                   String sXslFileName,
                                   String sHtmlFileName,
                                   Map params) throws IOException,
                                                      TransformerException,
                                                      SAXException,
                                                      ParserConfigurationException {
    xsltTransform(sXmlDocFileName, sXslFileName, sHtmlFileName, null, params);
  }

  /**
   * Perform transformation of an xml document (stored in the xml document file) with given transformation template (xsl rules stored in given file) and writes results into given file.
   * This transformation is done using given transformer factory, or the default one if none is given.
   * @param sXmlDocFileName full path to the file with the input xml document
   * @param sXslFileName full path to the file with xsl rules
   * @param sHtmlFileName full path to the file where transformation results should be stored
   * @param factory transformer factory
   * @param params optional transformation parameters
   * @exception IOException
   * @exception TransformerException
   * @exception SAXException
   * @exception ParserConfigurationException
   */
  public static void xsltTransform(String sXmlDocFileName,
                                   String sXslFileName,
                                   String sHtmlFileName,
                                   TransformerFactory factory,
                                   Map params) throws IOException,
                                                      TransformerException,
                                                      SAXException,
                                                      ParserConfigurationException {
    if (factory == null) {
      factory = getTransformerFactory();
    }
    InputStream inStream = null;
    try {
      inStream = new FileInputStream(sXslFileName);
      // Using the file path as system id lets relative includes resolve against the stylesheet's
      // directory.
      InputSource source = new InputSource(sXslFileName);
      source.setByteStream(inStream);
      SAXSource xslSource = new SAXSource(createXMLReader(), source);
      xsltTransform(sXmlDocFileName, xslSource, sHtmlFileName, factory, params, null);
    }
    finally {
      // The stylesheet stream is closed even if the transform throws.
      IOUtils.close(inStream);
    }
  }

  /**
   * Changes the old encoding for the new one in the XML header.
   *
   * @param value
   *            XML document
   * @param old_encoding
   *            old encoding
   * @param new_encoding
   *            new encoding
   * @return new XML document or the same document if no new encoding has been replaced
   */
  public static String changeXMLEncoding(String value, String old_encoding, String new_encoding) {
    if (value == null || old_encoding == null || new_encoding == null) {
      return null;
    }

    // The value is trimmed first because the declaration check requires "<?xml " at index 0. The
    // trimmed form is what gets returned even when nothing is replaced.
    value = value.trim();
    EncodingInXMLDeclaration position = new EncodingInXMLDeclaration(value);

    // The old encoding matches regardless of case. For '<?xml version="1.0"
    // encoding="utf-8"?><a/>' with old "UTF-8" and new "ISO-8859-1", the text between the quotes
    // is swapped and the rest is kept. Any mismatch returns the trimmed input unchanged.
    if (old_encoding.equalsIgnoreCase(position._encoding)) {
      // cut the name, add the new one and return
      value = value.substring(0, position._startPosition + _ENCODING_START.length()) + new_encoding
              + value.substring(position._endPosition);
    }

    return value;
  }

  /**
   * Retrieves encoding name from XML definition
   *
   * @param value
   *            XML document
   * @param default_encoding
   *            default encoding to use in case none is defined in document
   * @return encoding name or default value
   */
  public static String getXMLEncoding(String value, String default_encoding) {
    if (value == null) {
      return null;
    }

    value = value.trim();
    EncodingInXMLDeclaration position = new EncodingInXMLDeclaration(value);

    // When the document declares no encoding, default_encoding is returned, and it may itself be
    // null.
    return ((position._encoding != null) ? (position._encoding) : (default_encoding));
  }

  /**
   * Returns simple textual form of given node: elements with their attributes and text nodes.
   */
  public static String printNode(Node node) {
    StringBuilder out = new StringBuilder();
    short nodeType = node.getNodeType();
    // Only element and text nodes are printed. Comments, CDATA and other node types contribute
    // nothing, and no escaping is applied.
    if (nodeType == Node.ELEMENT_NODE) {
      String sName = node.getNodeName();
      if (sName != null) {
        out.append('<').append(sName);
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
          int attributesLength = attributes.getLength();
          for (int i = 0; i < attributesLength; i++) {
            Node attributeNode = attributes.item(i);
            out.append(' ').append(attributeNode.getNodeName()).append('=').append('"')
               .append(attributeNode.getNodeValue()).append('"');
          }
        }
        out.append('>');
      }
      NodeList nodeList = node.getChildNodes();
      int nodeListLen = nodeList.getLength();
      for (int i = 0; i < nodeListLen; i++) {
        Node subNode = nodeList.item(i);
        out.append(printNode(subNode));
      }
      if (sName != null) {
        out.append("</").append(sName).append('>'); //$NON-NLS-1$
      }
    }
    if (nodeType == Node.TEXT_NODE) {
      String text = node.getNodeValue();
      if (text != null) {
        out.append(text);
      }
    }
    return out.toString();
  }

  /**
   * Used by changeXMLEncoding and getXMLEncoding to determine where is encoding
   * string in XML document and what is its value
   */
  private static final class EncodingInXMLDeclaration {
    private int _startPosition;
    private int _endPosition;
    private String _encoding;

    /**
     * Finds the value of encoding="..." inside a leading "<?xml " declaration. For '<?xml
     * version="1.0" encoding="UTF-8"?>', _startPosition is 22, the value runs from index 32 to
     * _endPosition 37, and _encoding is "UTF-8". If there is no declaration or no encoding
     * attribute, _encoding stays null.
     */
    EncodingInXMLDeclaration(String declaration) {
      _startPosition = 0;
      _endPosition = 0;
      _encoding = null;

      // The match needs exactly one space after "<?xml" and is case sensitive. Leading whitespace
      // must already have been trimmed by the caller.
      if (declaration.startsWith("<?xml ")) { // $NON-NLS-1$
        _endPosition = declaration.indexOf("?>"); // $NON-NLS-1$

        if (_endPosition > 0) {
          // get the beginning of the encoding value
          _startPosition = declaration.indexOf(XMLUtil._ENCODING_START);

          // An encoding= found after "?>" belongs to the document body rather than the
          // declaration, so it is ignored.
          if ((_startPosition > 0) && (_startPosition < _endPosition)) {
            // get the encoding name
            _endPosition = declaration.indexOf("\"", _startPosition //$NON-NLS-1$
                                                       + XMLUtil._ENCODING_START.length());
            // The value is taken up to the next double quote only. Single-quoted encoding='...' is
            // never recognised.
            _encoding = declaration.substring(_startPosition + XMLUtil._ENCODING_START.length(), _endPosition);
          }
        }
      }
    }
  }

  /**
   * Stream writers support
   */

  public static void writeElementAttributes(XMLStreamWriter xmlw, Map map) throws XMLStreamException {
    List elemEntries = null;
    Map allAttrsMap = new HashMap();

    for (Object element : map.entrySet()) {
      Map.Entry entry = (Map.Entry)element;
      String sKey = (String)entry.getKey();
      Object value = entry.getValue();
      if (value == null) {
        continue;
      }

      // Structured values are deferred until all plain attributes have been written. StAX allows
      // attributes only before any child element is started.
      if (needsNewElement(value) && !(value instanceof IThrowable)) {
        if (elemEntries == null) {
          elemEntries = new ArrayList();
        }
        elemEntries.add(sKey);
      }
      else {
        // allAttrsMap collects names, so a duplicate key among the plain attributes is dropped.
        XMLUtil.setAttribute(xmlw, sKey, value, allAttrsMap);
      }
    }

    if (elemEntries != null) {
      for (Object elemEntry : elemEntries) {
        String sKey = (String)elemEntry;
        Object value = map.get(sKey);
        if (value instanceof Collection) {
          XMLUtil.setAttribute(xmlw, sKey, (Collection)value);
        }
        else if (value instanceof Object[]) {
          XMLUtil.setAttribute(xmlw, sKey, Arrays.asList((Object[])value));
        }
        else {
          // What reaches this branch is a Map, which becomes a child element of Prop entries.
          // An IThrowable is written through toString as a plain attribute in the first loop.
          XMLUtil.setAttribute(xmlw, sKey, value, null);
        }
      }
    }
  }

  public static void setAttribute(Document document, Element element, String key, Collection collection) {
    Element listElement = document.createElement(key + "List"); //$NON-NLS-1$

    for (Object obj : collection) {
      if (obj instanceof IThrowable) {
        // Throwables inside collections are rejected outright instead of being flattened to a
        // string.
        throw new IllegalArgumentException("NYI: obj instanceof IThrowable"); //$NON-NLS-1$
      }
      Element objElement = document.createElement(key);
      XMLUtil.setAttribute(document, objElement, "val", obj); //$NON-NLS-1$
      listElement.appendChild(objElement);
    }
    element.appendChild(listElement);
  }

  public static void setAttribute(XMLStreamWriter xmlw, String sKey, Collection collection) throws XMLStreamException {
    // A collection under key k becomes <kList> containing one <k val="..."/> per item. An empty
    // collection still writes an empty <kList/>.
    xmlw.writeStartElement(sKey + "List"); //$NON-NLS-1$

    for (Object obj : collection) {

      if (obj instanceof IThrowable) {
        throw new IllegalArgumentException("NYI: obj instanceof IThrowable"); //$NON-NLS-1$
      }

      xmlw.writeStartElement(sKey);
      XMLUtil.setAttribute(xmlw, "val", obj, null); //$NON-NLS-1$
      xmlw.writeEndElement();
    }
    xmlw.writeEndElement();
  }

  public static void setAttribute(Document document, Element element, String key, Object value) {
    if (value == null) {
      return;
    }

    if (value instanceof ISourceRange) {
      String sRange = SourceRange.dumpToString((ISourceRange)value);
      XMLUtil.setAttribute(element, key + "Rng", sRange); //$NON-NLS-1$

    }
    else if (value instanceof Map) {
      Iterator entriesIter = ((Map)value).entrySet().iterator();
      Element topElement = XMLUtil.createPropertiesElem(document, key, entriesIter);
      element.appendChild(topElement);

    }
    else {
      // Replacements are not logged for this generic path.
      XMLUtil.setAttribute(element, key, value.toString(), false);
    }

  }

  public static void setAttribute(XMLStreamWriter xmlw, String sKey, Object value) throws XMLStreamException {
    XMLUtil.setAttribute(xmlw, sKey, value, null);
  }

  public static boolean needsNewElement(Object value) {
    if (value instanceof Collection) {
      return true;
    }
    if (value instanceof Object[]) {
      return true;
    }
    if (value instanceof Map) {
      return true;
    }
    if (value instanceof IThrowable) {
      return true;
    }
    return false;
  }

  private static Element createPropertiesElem(Document document, String sElemName, Iterator propEntriesIter) {
    Element topElement = document.createElement(sElemName);

    while (propEntriesIter.hasNext()) {
      Map.Entry entry = (Map.Entry)propEntriesIter.next();
      // Keys and values must be Strings. Any other type fails with ClassCastException.
      String sKey = (String)entry.getKey();
      String sValue = (String)entry.getValue();
      Element propElement = document.createElement("Prop"); //$NON-NLS-1$
      XMLUtil.setAttribute(propElement, "key", sKey, false); //$NON-NLS-1$
      XMLUtil.setAttribute(propElement, "val", sValue, false); //$NON-NLS-1$
      topElement.appendChild(propElement);
    }
    return topElement;
  }

  public static void setAttribute(Element element, String sKey, String sValue) {
    XMLUtil.setAttribute(element, sKey, sValue, true);
  }

  //PERF: explicit calls to setAttribute required filtering out the null values:
  public static void setAttribute(XMLStreamWriter xmlw, String key, Object value, Map allAttributes) throws XMLStreamException {
    String sRange;
    if (value instanceof ISourceRange) {
      sRange = SourceRange.dumpToString((ISourceRange)value);
      setAttribute(xmlw, key + "Rng", sRange, allAttributes); //$NON-NLS-1$
    }
    else if (value instanceof Map) {
      Iterator entriesIter = ((Map)value).entrySet().iterator();
      XMLUtil.writePropertiesElem(xmlw, key, entriesIter);
    }
    else if (value != null) {
      setAndWriteAttribute(xmlw, key, value.toString(), allAttributes, false);
    }
    else {
      // A null value is logged and nothing is written. writeElementAttributes filters nulls before
      // this point.
      Logger.getLogger().error("Problem writing key: " + key + ", value: " + value);
    }
  }

  public static void setAttribute(Element element, String sKey, String sValue, boolean bLogReplacement) {
    // A null value is passed through unchanged.
    String fixedValue = XMLUtil.replaceIllegalCharsWithQuestionMarks(sValue);
    if (fixedValue != null) {
      if (bLogReplacement) {
        Logger.getLogger().error("Problem writing\n" +
                                 "key: " + sKey + "\n" +
                                 "value: " + sValue + "\n" +
                                 "converted value: " + fixedValue);
      }
    }
    else {
      fixedValue = sValue;
    }
    element.setAttribute(sKey, fixedValue);
  }

  //PERF: explicit calls to setAttribute required filtering out the null values:
  public static void setAttribute(XMLStreamWriter xmlw, String sKey, String sValue) throws XMLStreamException {
    setAndWriteAttribute(xmlw, sKey, sValue, null, true);
  }

  //PERF: explicit calls to setAttribute required filtering out the null values:
  public static void setAttribute(XMLStreamWriter xmlw, String sKey, String sValue, boolean bLogReplacement)
    throws XMLStreamException {
    setAndWriteAttribute(xmlw, sKey, sValue, null, bLogReplacement);
  }

  //PERF: explicit calls to setAttribute required filtering out the null values:
  public static void setAttribute(XMLStreamWriter xmlw,
                                  String sKey,
                                  String sValue,
                                  Map allAttributes) throws XMLStreamException {
    setAndWriteAttribute(xmlw, sKey, sValue, allAttributes, true);
  }

  //PERF: explicit calls to setAttribute required filtering out the null values:
  public static void setAndWriteAttribute(XMLStreamWriter xmlw,
                                          String sKey,
                                          String sValue,
                                          Map allAttributes,
                                          boolean bLogReplacement) throws XMLStreamException {

    String fixedValue = resolveAttribute(sKey, sValue, bLogReplacement);

    // With a tracking map, the first write of a key wins. Later writes with the same name are
    // dropped with a warning, because a second attribute of the same name would make the XML
    // malformed.
    if (allAttributes != null) {
      if (allAttributes.containsKey(sKey)) {
        Logger.getLogger().warn("Duplicate element attribute: " + sKey);
        return;
      }
      else {
        // The stored value is the corrected one, the value that was actually written.
        allAttributes.put(sKey, fixedValue);
      }
    }

    xmlw.writeAttribute(sKey, fixedValue);

  }

  /**
   * Converts raw attribute text to form that it will save to xml file.
   * This can only be used on attributes that are not going to be parsed back into java string. 
   * Use this util method when writing xml file.
   */
  public static String resolveAttribute(String sKey, String sValue, boolean bLogReplacement) {
    String fixedValue = XMLUtil.replaceIllegalCharsWithQuestionMarks(sValue);
    if (fixedValue != null) {
      if (bLogReplacement) {
        Logger.getLogger().error("Problem writing\n" +
                                 "key: " + sKey + "\n" +
                                 "value: " + toPrintableValue(sValue) + "\n" +
                                 "converted value: " + toPrintableValue(fixedValue));
      }
    }
    else {
      // Null becomes an empty string so that writeAttribute always receives a value.
      fixedValue = sValue == null ? "" : sValue;
    }
    return fixedValue;
  }

  private static String toPrintableValue(String sValue) {
    // Only the logged copy is cut to 65536 chars. The value that gets written is never truncated.
    if (sValue != null && sValue.length() > _MAX_CHARS_TO_PRINT) {
      return sValue.substring(0, _MAX_CHARS_TO_PRINT);
    }
    return sValue;
  }

  /**
   * @param properties
   * @param delimiter
   * @return String that stores collection of strings.
   */
  public static String storeProperties(Set<String> properties, char delimiter) {
    // Null or empty input gives null, not an empty string. Items containing the delimiter cannot
    // be told apart on reload.
    if ((properties == null) || (properties.size() == 0)) {
      return null;
    }

    boolean bAppendDelimiter = false;
    StringBuffer sbProps = new StringBuffer();

    for (Iterator<String> propIter = properties.iterator(); propIter.hasNext();) {

      if (bAppendDelimiter) {
        sbProps.append(delimiter);
      }
      else {
        bAppendDelimiter = true;
      }
      sbProps.append(propIter.next());
    }
    return sbProps.toString();
  }

  /**
   * Loads properties set previously stored with storeProperties
   * @param sStoredProperties properties string
   * @param delimiter delimited used to split properties
   * @return set of properties
   */
  public static Set<String> loadProperties(String sStoredProperties, char delimiter) {
    // Null or empty input gives null, matching storeProperties.
    if (UString.isEmpty(sStoredProperties)) {
      return null;
    }
    Set<String> props = new HashSet<String>();
    // Empty segments between delimiters vanish, and duplicates collapse in the set. For "a,,b,a"
    // the result is {a, b}.
    StringTokenizer stringTokenizer = new StringTokenizer(sStoredProperties, new String(new char[]{delimiter}));
    //split prperties
    while (stringTokenizer.hasMoreTokens()) {
      props.add(stringTokenizer.nextToken());
    }
    return props;
  }

  /**
  * Adds list of properties to styles xml
  */
  public static void writePropertiesElem(XMLStreamWriter xmlw, String sElemName, Iterator propEntriesIter) throws XMLStreamException {
    xmlw.writeStartElement(sElemName);
    while (propEntriesIter.hasNext()) {
      Map.Entry entry = (Map.Entry)propEntriesIter.next();
      String sKey = (String)entry.getKey();
      String sValue = (String)entry.getValue();
      xmlw.writeStartElement("Prop"); //$NON-NLS-1$
      XMLUtil.setAndWriteAttribute(xmlw, "key", sKey, null, false); //$NON-NLS-1$
      XMLUtil.setAndWriteAttribute(xmlw, "val", sValue, null, false); //$NON-NLS-1$
      xmlw.writeEndElement();
    }
    xmlw.writeEndElement();
  }

  /**
   * Stores source range to Properties list
   * @param sourceRange
   * @return
   * @see SourceRange
   */
  public static Properties storeSourceRange(ISourceRange sourceRange) {
    Properties properties = new Properties();

    int iStartLine = sourceRange.getStartLine();
    int iEndLine = sourceRange.getEndLine();
    int iStartOffset = sourceRange.getStartLineOffset();
    int iEndOffset = sourceRange.getEndLineOffset();

    // A range that starts and ends at offset 0 and spans exactly one line break is stored as just
    // "ln". For example, start line 7 with offset 0 and end line 8 with offset 0 gives {ln=7}.
    if ((iStartOffset == 0) && (iEndOffset == 0) && (iStartLine + 1 == iEndLine)) {
      properties.setProperty("ln", String.valueOf(iStartLine)); //$NON-NLS-1$
    }
    else {
      // A single-line range stores "ln" together with the positions. A multi-line range stores
      // startLn and endLn instead.
      if (iStartLine == iEndLine) {
        properties.setProperty("ln", String.valueOf(iStartLine)); //$NON-NLS-1$
      }
      else {
        properties.setProperty("startLn", Integer.toString(iStartLine)); //$NON-NLS-1$
        properties.setProperty("endLn", Integer.toString(iEndLine)); //$NON-NLS-1$
      }
      properties.setProperty("startPos", Integer.toString(iStartOffset)); //$NON-NLS-1$
      properties.setProperty("endPos", Integer.toString(iEndOffset)); //$NON-NLS-1$
    }

    return properties;
  }

  /**
   * Restores souece range from given list of properties
   * @param attributes
   * @return
   * @see SourceRange
   */
  public static ISourceRange restoreSourceRange(Map<String, String> attributes) {
    // A key that holds an unparsable number is logged and yields -1, the same as a missing key.
    int iStartOffset = XMLUtil.getInt("startPos", -1, attributes); //$NON-NLS-1$
    // The absence of "startPos" marks the short form written by storeSourceRange, so only the line
    // is restored.
    if (iStartOffset == -1) {
      int iLine = XMLUtil.getInt("ln", -1, attributes); //$NON-NLS-1$
      return new SourceRange(iLine);
    }
    else {
      int iEndOffset = XMLUtil.getInt("endPos", -1, attributes); //$NON-NLS-1$
      int iStartLine = XMLUtil.getInt("startLn", -1, attributes); //$NON-NLS-1$
      if (iStartLine != -1) {
        int iEndLine = XMLUtil.getInt("endLn", -1, attributes); //$NON-NLS-1$
        return new SourceRange(iStartLine, iStartOffset, iEndLine, iEndOffset);
      }
      else {
        iStartLine = XMLUtil.getInt("ln", -1, attributes); //$NON-NLS-1$
        // The "ln" form with offsets is written only for a same-line range, so it is read back
        // as ending on that same line.
        return new SourceRange(iStartLine, iStartOffset, iStartLine, iEndOffset);
      }
    }
  }

  /**
   * Returns source range from given list of properties
   * @param attributes attributes from which source range will be read
   * @return
   */
  public static ISourceRange getSourceRange(Map<String, String> attributes) {
    Integer line = XMLUtil.getIntegerAttribute(attributes, "ln"); //$NON-NLS-1$
    if (line != null) {
      Integer startPosition = XMLUtil.getIntegerAttribute(attributes, "startPos"); //$NON-NLS-1$
      if (startPosition != null) {
        Integer endPosition = XMLUtil.getIntegerAttribute(attributes, "endPos"); //$NON-NLS-1$
        if (endPosition != null) {
          // As in restoreSourceRange, a single "ln" with positions is read as a range on that
          // same line.
          return new SourceRange(line.intValue(), startPosition.intValue(), line.intValue(), endPosition.intValue());
        }
      }
      return new SourceRange(line.intValue());
    }

    line = XMLUtil.getIntegerAttribute(attributes, "startLn"); //$NON-NLS-1$
    // Every multi-line key must be present and numeric, otherwise the result is null rather than a
    // partial range.
    if (line == null) {
      return null;
    }
    Integer endLine = XMLUtil.getIntegerAttribute(attributes, "endLn"); //$NON-NLS-1$
    if (endLine == null) {
      return null;
    }

    Integer startPosition = XMLUtil.getIntegerAttribute(attributes, "startPos"); //$NON-NLS-1$
    if (startPosition == null) {
      return null;
    }

    Integer endPosition = XMLUtil.getIntegerAttribute(attributes, "endPos"); //$NON-NLS-1$
    if (endPosition == null) {
      return null;
    }

    return new SourceRange(line.intValue(), startPosition.intValue(), endLine.intValue(), endPosition.intValue());
  }

  /**
   * Both a missing key and a non-numeric value give null.
   */
  private static Integer getIntegerAttribute(Map<String, String> attributes, String sAttrName) {
    String sValue = attributes.get(sAttrName);
    if (sValue == null) {
      return null;
    }
    try {
      return Integer.parseInt(sValue);
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Stores source range to Properties list with keyPrefixes
   * @param sourceRange
   * @param sKeyPrefix prefix to be added to source range keys
   * @param bStoreLineNumber key with line number should be stored
   * @return
   * @see SourceRange
   */
  public static Properties storePrefixedSourceRange(ISourceRange sourceRange, String sKeyPrefix, boolean bStoreLineNumber) {
    Properties properties = new Properties();

    if (bStoreLineNumber) {
      properties.setProperty("ln", String.valueOf(sourceRange.getStartLine())); //$NON-NLS-1$
    }

    properties.setProperty(sKeyPrefix + "Startln", Integer.toString(sourceRange.getStartLine())); //$NON-NLS-1$
    properties.setProperty(sKeyPrefix + "StartPos", Integer.toString(sourceRange.getStartLineOffset())); //$NON-NLS-1$
    properties.setProperty(sKeyPrefix + "EndLn", Integer.toString(sourceRange.getEndLine())); //$NON-NLS-1$
    properties.setProperty(sKeyPrefix + "EndPos", Integer.toString(sourceRange.getEndLineOffset())); //$NON-NLS-1$

    return properties;
  }

  /**
   * Restores souece range from given list of properties with given localisation prefix
   * @param attributesMap
   * @param sLocPrefix localisation prefix
   * @return
   * @see SourceRange
   */
  public static ISourceRange restorePrefixedSourceRange(Map<String, String> attributesMap, String sLocPrefix) {
    // A missing prefixed start line falls back to the unprefixed "ln" and is treated as a range
    // ending on the next line.
    int iStartOffset = XMLUtil.getInt(sLocPrefix + "StartPos", -1, attributesMap); //$NON-NLS-1$
    if (iStartOffset != -1) {
      int iStartLine = XMLUtil.getInt(sLocPrefix + "Startln", -1, attributesMap); //$NON-NLS-1$
      int iEndOffset = XMLUtil.getInt(sLocPrefix + "EndPos", -1, attributesMap); //$NON-NLS-1$
      if (iStartLine != -1) {
        int iEndLine = XMLUtil.getInt(sLocPrefix + "EndLn", -1, attributesMap); //$NON-NLS-1$
        return new SourceRange(iStartLine, iStartOffset, iEndLine, iEndOffset);
      }
      else {
        iStartLine = XMLUtil.getInt("ln", -1, attributesMap); //$NON-NLS-1$
        return new SourceRange(iStartLine, iStartOffset, iStartLine + 1, iEndOffset);
      }
    }
    else {
      int iLine = XMLUtil.getInt("ln", -1, attributesMap); //$NON-NLS-1$
      return new SourceRange(iLine);
    }
  }

  public static ISourceRange getPrefixedSourceRange(Map<String, String> attributes, String sLocPrefix) {
    // All four keys must be present and numeric. A missing key makes Integer.parseInt(null) throw
    // NumberFormatException.
    int iStartLine = XMLUtil.getInt(sLocPrefix + "Startln", attributes); //$NON-NLS-1$
    int iStartOffset = XMLUtil.getInt(sLocPrefix + "StartPos", attributes); //$NON-NLS-1$
    int iEndLine = XMLUtil.getInt(sLocPrefix + "EndLn", attributes); //$NON-NLS-1$
    int iEndOffset = XMLUtil.getInt(sLocPrefix + "EndPos", attributes); //$NON-NLS-1$

    return new SourceRange(iStartLine, iStartOffset, iEndLine, iEndOffset);
  }

  public static int getInt(String sKey, Map<String, String> map) {
    return Integer.parseInt(map.get(sKey));
  }

  /**
   * The default is returned both for a missing key and, after logging, for a value that does not
   * parse.
   */
  public static int getInt(String sKey, int defVal, Map<String, String> map) {
    int intVal = defVal;

    try {
      String sVal = map.get(sKey);
      if (sVal == null) {
        return defVal;
      }
      intVal = Integer.parseInt(sVal);
    }
    catch (NumberFormatException nfe) {
      Logger.getLogger().error(nfe);
    }

    return intVal;
  }

  public static long getLong(String sKey, Map map) {
    return Long.parseLong((String)map.get(sKey));
  }

  public static String getString(String sKey, Map map) {
    return (String)map.get(sKey);
  }

  public static boolean getBoolean(String sKey, Map map) {
    return Boolean.valueOf((String)map.get(sKey)).booleanValue();
  }

  public static Element createElement(Document document, String name, Map map) {
    Element element = document.createElement(name);

    Iterator entriesIter = map.entrySet().iterator();
    while (entriesIter.hasNext()) {
      Map.Entry entry = (Map.Entry)entriesIter.next();
      String key = (String)entry.getKey();
      Object value = entry.getValue();

      if (value instanceof Collection) {
        XMLUtil.setAttribute(document, element, key, (Collection)value);

      }
      else if (value instanceof Object[]) {
        XMLUtil.setAttribute(document, element, key, Arrays.asList((Object[])value));

      }
      else {
        // The null check comes after the collection and array branches, which is harmless because
        // null matches neither.
        if (value == null) {
          continue;
        }
        XMLUtil.setAttribute(document, element, key, value);
      }
    }

    return element;
  }

  public static void writeElement(XMLStreamWriter xmlw, String name, Map map) throws XMLStreamException {
    xmlw.writeStartElement(name);
    XMLUtil.writeElementAttributes(xmlw, map);
    xmlw.writeEndElement();
  }

  public static void processAttributesToMap(Attributes attributes, Map<String, String> map) {
    int length = attributes.getLength();
    for (int i = 0; i < length; i++) {
      String sName = attributes.getQName(i);
      String sValue = attributes.getValue(i);
      map.put(sName, sValue);
    }
  }

  private static class EmptyEntityResolver implements EntityResolver {
    @Override
    public InputSource resolveEntity(String publicID, String systemID) throws SAXException {
      // Each external entity resolves to empty content, so nothing is fetched from outside.
      return new InputSource(new StringReader(""));
    }
  }

  public static String serialize(Node node) throws TransformerFactoryConfigurationError, TransformerException,
                                                   IllegalArgumentException {
    if (node == null) {
      throw new IllegalArgumentException("Node cannot be null.");
    }

    Transformer transformer = getTransformerFactory().newTransformer();
    // The declaration says UTF-8, but the text goes to a Writer, so the bytes are decided by
    // whoever encodes the returned String.
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no"); //$NON-NLS-1$
    transformer.setOutputProperty(OutputKeys.METHOD, "xml"); //$NON-NLS-1$
    transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$

    DOMSource source = new DOMSource(node);
    StringWriter writer = new StringWriter();
    StreamResult result = new StreamResult(writer);
    transformer.transform(source, result);

    return writer.toString();
  }

  /**
   * Replaces every character that is illegal in XML 1.1 with '?', one for one, so the length never
   * changes. The result is null for null input and also null when the input is already legal.
   */
  public static String replaceIllegalCharsWithQuestionMarks(String source) {
    if (source == null) {
      return null;
    }

    char[] result = null;

    int legalLowCharsLength = _LEGAL_LOW_CHARS.length;

    for (int i = 0, length = source.length(); i < length; i++) {
      char c = source.charAt(i);
      boolean doReplace;
      // Printable ASCII plus tab, LF and CR are settled by a single table lookup. This covers most
      // text without further checks. NUL and the other C0 controls are not marked in the table, so
      // they fall through and get replaced.
      if (c < legalLowCharsLength && _LEGAL_LOW_CHARS[c]) {
        // known to be  legal and validated -- takes care of all nulls to speed it up
        continue;
      }

      // A control character, an unassigned code point or a low surrogate standing alone is
      // replaced. A low surrogate that follows a valid high surrogate never reaches this line,
      // because the high-surrogate branch skips over it.
      if (Character.isISOControl(c) || !Character.isDefined(c) || CharUtil.isLowSurrogate(c)) {
        doReplace = true;
      }
      else if (CharUtil.isHighSurrogate(c)) {
        // high surrogate -- the value is legal only if followed by low surrogate
        if ((++i == length) || !(CharUtil.isLowSurrogate(source.charAt(i)))) {
          doReplace = true;
          i--;// make sure it's not skipped when it can cause more problems
        }
        else {
          continue;
        }
      }
      else {
        // any other defined non-control character is legal
        continue;
      }

      // we reach here only when replacement is needed
      if (result == null) {
        // The copy is made lazily, on the first illegal character only. Input that needs no change
        // allocates nothing.
        result = source.toCharArray();
      }
      result[i] = '?';
    }

    // This returns null, not the source, when nothing was replaced. Callers treat a non-null
    // result as "a replacement happened" and log it.
    return (result != null) ? (new String(result)) : null;
  }

  private static void xsltTransform(String sXmlDocFileName,
                                    SAXSource xslSource,
                                    String sHtmlFileName,
                                    TransformerFactory factory,
                                    Map params,
                                    IResultProvider provider) throws IOException,
                                                                     TransformerException,
                                                                     SAXException,
                                                                     ParserConfigurationException {
    FileInputStream xmlFis = null;
    OutputStream os = null;

    try {
      // remove old html file
      File file = new File(sHtmlFileName);
      // Any old output file is deleted first. If the transform then fails, no stale result is left
      // behind.
      if (file.exists()) {
        file.delete();
      }

      // create / open xml document
      File xmlFile = new File(sXmlDocFileName);
      xmlFis = new FileInputStream(xmlFile);

      // prepare the transformation
      Templates templates = factory.newTemplates(xslSource);
      Transformer transformer = templates.newTransformer();

      // get encoding
      Properties outputProperties = templates.getOutputProperties();
      // The report encoding is applied only when the stylesheet's own xsl:output does not declare
      // an encoding.
      if (!outputProperties.containsKey(OutputKeys.ENCODING)) {
        String sEncoding = EncodingUtil.getEncodingForReports();
        transformer.setOutputProperty(OutputKeys.ENCODING, sEncoding);
      }

      // the file with xml document are already indented, so there is no need to do it again
      transformer.setOutputProperty(OutputKeys.INDENT, "false"); //NON-NLS

      // set XSL parameters if we have it
      if (params != null) {
        // if declaration unwanted, set it to xslt which omits it.
        Object omitParam = params.remove(OutputKeys.OMIT_XML_DECLARATION);
        if (omitParam != null && Boolean.parseBoolean(omitParam.toString())) {
          transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        }
        for (Iterator paramsIter = params.entrySet().iterator(); paramsIter.hasNext();) {
          Map.Entry entry = (Map.Entry)paramsIter.next();
          String sKey = (String)entry.getKey();
          String sValue = (String)entry.getValue();
          // ignore not initialized keys
          if (UString.isEmpty(sKey)) {
            Logger.getLogger().warn("Detected empty key in transformation parameters, value:" + sValue);
            continue;
          }
          transformer.setParameter(sKey, sValue);
        }
      }

      // create XML source
      SAXSource source = new SAXSource(XMLUtil.createXMLReader(), new InputSource(xmlFis));

      // get output stream
      os = IOUtils.getPrintStreamFor(sHtmlFileName);

      // transform source
      Result result = null;
      if (provider != null) {
        result = provider.getResult(os);
        // A provider that returns no Result aborts the run before anything is transformed. The
        // finally block still closes both streams.
        if (result == null) {
          throw new IOException("Provider failed to create result, aborting transformation");
        }
      }
      else {
        // result to output stream -- provider not specified
        result = new StreamResult(os);
      }

      transformer.transform(source, result);
    }
    finally {
      // Both streams are closed on every path, including the early IOException from the provider.
      IOUtils.close(os);
      IOUtils.close(xmlFis);
    }
  }

}
