package com.ellelia.xtest.configuration.rules.util;

import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reading and writing of the rule description files (rules, rule maps, deprecated rules).
 */
public final class RuleParserUtil {

  private RuleParserUtil() {}

  /**
   * Options of the parsing of rule files.
   */
  public static class RuleParsingOptions {

    private boolean _bValidating = false;
    private boolean _bExternalEntities = false;

    public RuleParsingOptions() {}

    /**
     * @return <code>true</code> when the files are validated against their DTD
     */
    public boolean isValidating() {
      return _bValidating;
    }

    public void setValidating( boolean bValidating ) {
      _bValidating = bValidating;
    }

    /**
     * @return <code>true</code> when external entities and DTDs are loaded
     */
    public boolean isExternalEntities() {
      return _bExternalEntities;
    }

    public void setExternalEntities( boolean bExternalEntities ) {
      _bExternalEntities = bExternalEntities;
    }
  }

  /**
   * Returns the rule parsing options the context asks for. The engine defines no custom options,
   * so <code>null</code> (use the defaults) is returned.
   */
  public static RuleParsingOptions createCustomOptions( IParasoftServiceContext context ) {
    // Always null; saxParse treats null as the default options.
    return null;
  }

  /**
   * Parses the stream with the handler.
   */
  public static void saxParse( InputStream in, DefaultHandler handler, RuleParsingOptions options )
    throws ParserConfigurationException, SAXException, IOException {
    // Defaults are no validation and no external entities or DTDs.
    RuleParsingOptions parsingOptions = options != null ? options : new RuleParsingOptions();
    SAXParser parser = XMLUtil.getSaxParserFactory().newSAXParser();
    XMLReader reader = parser.getXMLReader();
    // Set in both cases, so the result does not depend on the factory's own default.
    reader.setFeature( "http://xml.org/sax/features/validation", parsingOptions.isValidating() ); //$NON-NLS-1$
    // The last feature is known only to Xerces-based parsers. A parser that does not recognize a
    // feature makes setFeature throw a SAXException, which ends the parse.
    if( !parsingOptions.isExternalEntities() ) {
      reader.setFeature( "http://xml.org/sax/features/external-general-entities", false ); //$NON-NLS-1$
      reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ); //$NON-NLS-1$
      reader.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false ); //$NON-NLS-1$
    }
    // The handler receives every callback, including errors and entity resolution, so it decides
    // whether a warning or error stops the parse.
    reader.setContentHandler( handler );
    reader.setErrorHandler( handler );
    reader.setDTDHandler( handler );
    reader.setEntityResolver( handler );
    // The InputSource has no system id, so relative references inside the document cannot be
    // resolved against the file location.
    reader.parse( new InputSource( in ) );
  }

  /**
   * Parses the file with the handler; every failure is reported as an {@link IOException}.
   */
  public static void saxParse( URL file, DefaultHandler handler, RuleParsingOptions options ) throws IOException {
    // The stream is closed whether or not the parse succeeds.
    try( InputStream in = file.openStream() ) {
      saxParse( in, handler, options );
    } catch( ParserConfigurationException | SAXException e ) {
      // The url is put before the message, e.g. "file:/x/rules.xml: <message>", and the cause is
      // kept.
      throw new IOException( file + ": " + e.getMessage(), e ); //$NON-NLS-1$
    }
  }

  public static Document newDocument() throws XMLException {
    return XMLUtil.getCleanXmlDocument();
  }

  /**
   * Creates the element and appends it to the parent node.
   */
  public static Element addElement( Document doc, String sName, Node parent ) {
    Element element = doc.createElement( sName );
    parent.appendChild( element );
    return element;
  }

  /**
   * Sets the attribute; a <code>null</code> value is not written.
   */
  public static void addAttribute( Element element, String sName, String sValue ) {
    // A null value leaves the attribute out instead of failing or writing an empty value.
    if( sValue != null ) {
      element.setAttribute( sName, sValue );
    }
  }

  public static void addComment( Document doc, String sComment, Node parent ) {
    parent.appendChild( doc.createComment( sComment ) );
  }

  /**
   * Writes the document to the file.
   */
  public static void save( Document doc, File file ) throws FileNotFoundException, XMLException {
    File parentDir = file.getAbsoluteFile().getParentFile();
    // Creates the missing parent folders. If that fails, the error shows up when the file is
    // opened.
    if( (parentDir != null) && !parentDir.isDirectory() ) {
      parentDir.mkdirs();
    }
    try( FileOutputStream out = new FileOutputStream( file ) ) {
      XMLUtil.writeXmlDocument( doc, out, "UTF-8" ); //$NON-NLS-1$
    } catch( FileNotFoundException e ) {
      throw e;
    } catch( IOException e ) {
      throw new XMLException( e.getMessage(), e );
    }
  }

}
